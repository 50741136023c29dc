package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Android;

import java.util.ArrayList;

/**
 * View which displays a simple horizontal list of tabs. 
 * The selected tabs is indicated by disabling the button
 * but visually appearing in a selected state. 
 */
public class HorizontalTabsView extends LinearLayout {

    // Tabs Data
    private Context mContext;
    /**
     * Tabs in insertion order; each tab's tag holds the Integer id passed to onTabSelected.
     */
    private final ArrayList<View> mTabs = new ArrayList<View>();
    private int mSelectedTabIndex = 0;

    // Layout Data
    private LinearLayout.LayoutParams mTabLayoutParams;

    // Event Listeners/Callbacks
    private OnTabSelectedListener mListener;

    // OnClick Listener for tabs
    private View.OnClickListener mTabOnClickListener;

    /**
     * Callback when one of the tabs is clicked.
     *
     */
    public interface OnTabSelectedListener {
        /**
         * tabId is the tagId that was given to addTextTab.
         */
        public void onTabSelected(View v, int tabId);
    }

    /**
     * Constructor
     * @param context
     */
    public HorizontalTabsView(Context context) {
        super(context);
        constructorSetup(context);
    }

    /**
     * Constructor - Used by XML view inflation.
     * @param context
     * @param attrs
     */
    public HorizontalTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructorSetup(context);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            // A disabled child marks the selected tab, so its index is saved before every child is
            // disabled.
            if (!enabled) {
                // disable all the child views
                // mark the view that was selected before
                if(!v.isEnabled())
                    mSelectedTabIndex = i;
                v.setEnabled(false);
            } else if (mSelectedTabIndex != i) {
                // enable all views but the previously selected one
                v.setEnabled(true);
            }
        }
    }
    
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setClickable(clickable);
        }
    }

    /**
     * Setup function for both constructors
     * @param context
     */
    private void constructorSetup(Context context) {
        mContext = context;
        initTabLayoutParams();
        initTabOnClickListener();
    }

    /**
     * Sets the listener which can be called back when one of the
     * tabs is selected.
     * @param listener
     */
    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.mListener = listener;
    }

    /**
     * Initializes the layout parameters for each tab.
     */
    private void initTabLayoutParams() {
        // Width 0 with weight 1 gives every tab an equal share of the row, 50dp tall.
        mTabLayoutParams = new LinearLayout.LayoutParams(
            0,
            Android.dpToPixel(getContext(), 50));
        mTabLayoutParams.weight = 1;

    }

    /**
     * Initializes the onClickListener for each to be called when
     * any tab is clicked.
     */
    private void initTabOnClickListener() {
        mTabOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disable the view
                v.setEnabled(false);
                ((Button)v).setTypeface(null,Typeface.BOLD);

                // re-enable the others
                for (View currentView : mTabs) {
                    if(!currentView.equals(v)){
                        currentView.setEnabled(true);
                        ((Button)currentView).setTypeface(null,Typeface.NORMAL);
                    }
                }

                // notify the listener of selection
                if (mListener != null) {
                    // Unboxes the tag set in addTextTab, so a tab without an Integer tag would
                    // throw here.
                    mListener.onTabSelected(v, (Integer) v.getTag());
                }
            }
        };
    }

    /**
     * Adds a text tab that displays the given text.
     * @param tagId Integer id for the tabs tag.
     * @param textLabel Text to display.
     * @param isSelected Whether the tab should be selected initially.
     */
    public void addTextTab(final int tagId, final String textLabel,
            boolean isSelected) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Create new tab view from layout and base properties
        Button view = (Button) inflater.inflate(R.layout.tab_button, this, false);
        view.setTag(tagId);
        view.setLayoutParams(mTabLayoutParams);
        view.setTextAppearance(mContext, R.style.tabbar_button_model_text);
        view.setOnClickListener(mTabOnClickListener);

        // Set tab text
        view.setText(textLabel);

        // Set as selected if necessary
        view.setEnabled(!isSelected);

        // Add tab to list and view
        mTabs.add(view);
        addView(view);

        // Update UI
        updateTabs();
    }

    /**
     * Updates the UI state of all tabs.
     */
    private void updateTabs() {
        int numTabs = mTabs.size();
        boolean isSelectedFound = false;

        for (int i = 0; i < numTabs; i++) {
            View view = mTabs.get(i);

            // Set background drawable
            view.setBackgroundResource(R.drawable.vpi_tab);

            // Check if tab should appear as selected
            if (!isSelectedFound && !view.isEnabled()) {
                isSelectedFound = true;
                mSelectedTabIndex = i;
                ((Button) view).setTypeface(null,Typeface.BOLD);
            } else {
                // Restore all tabs to normal (unselected) state
                view.setEnabled(true);
                ((Button) view).setTypeface(null,Typeface.NORMAL);

            }
        }
    }

    /**
     * Sets the tab state to selected for the tab
     * with the given tag id (each tab is given a tag
     * when added to this view). 
     * 
     * @param tagId The id of the tab to be selected.
     */
    public void setSelectedTab(int tagId) {
        
        // Disable the tab with the corresponding tagId. 
        // Enabling all other tabs. 
        for (View v : mTabs) {
            // Compares the tag with a boxed int; a tab with no tag would throw here.
            if (v.getTag().equals(tagId)) {
                v.setEnabled(false);
            }
            else {
                v.setEnabled(true);
            }
        }
    }
    
    /**
     * Sets the first tab as selected.
     * @return The id of the first tab.
     */
    public int setSelectedFirstTab() {
        
        // Returns -1 when there are no tabs.
        int firstTabId = -1, counter = 0;
        for (View v : mTabs) {
            if(counter++ == 0) {
                firstTabId = (Integer)v.getTag();
                v.setEnabled(false);
            }
            else {
                v.setEnabled(true);
            }
        }
        return firstTabId;
    }

    /**
     * Removes all tabs from this view. 
     */
    public void removeAllTabs() {
        // Clears the list too, so click handling and updateTabs no longer see removed tabs.
        mTabs.clear();
        this.removeAllViews();
    }

}
