/*
 * Manual test screen for ShowMoreAdapter. A header row of buttons labelled 5, 15 and 2 replaces
 * the adapter's items with that many generated rows, each with a numbered title and subtitle, a
 * fixed link and no icon.
 */
package com.selbero.azimov;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selbero.azimov.adapter.LineBarAdapter.LineBarItem;
import com.selbero.azimov.adapter.ShowMoreAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShowMoreTesterActivity extends ListActivity {
    
    private ShowMoreAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final int[] testNums = { 5, 15, 2 };
        
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button's tag carries its count, so one listener serves all three buttons.
                Integer count = (Integer) v.getTag();
                mAdapter.setItems(getTestItems(count));
            }
        };
        
        LinearLayout layout = new LinearLayout(this);
        
        for(int testNum : testNums) {
            Button button = new Button(this);
            button.setTag(Integer.valueOf(testNum));
            button.setText(""+testNum);
            button.setOnClickListener(listener);
            layout.addView(button);
        }

        // Added as a list header so the buttons scroll with the rows, and added before
        // setListAdapter, as older platforms require.
        getListView().addHeaderView(layout);
        
        mAdapter = new ShowMoreAdapter(
                R.drawable.details_icon_online_store_transparent, 
                R.string.visit_online_store, 
                R.string.browse_official_merchandise);
        
        setListAdapter(mAdapter);
            
    }
    
    private List<LineBarItem> getTestItems(int count) {
        ArrayList<LineBarItem> items = new ArrayList<LineBarItem>();
        
        // A count of 0 yields an empty list, which clears the adapter.
        for (int i = 0; i < count; i++) {
            LineBarItem item = new LineBarItem();
            
            item.iconUrl = null;
            item.title = "Title" + i;
            item.subtitle = "Subtitle" + i;
            item.link = "http://google.com";
            
            items.add(item);
        }
        
        return items;
    }
     
}
