/*
 * Builds a swipeable tab pager from fragment arguments: onActivityCreated finds the TabHost and
 * ViewPager in the inflated layout, wraps them in a TabsAdapter subclass, and adds one tab per
 * name in KEY_ARRAY_NAMES, each backed by the same fragment class and argument bundle. The
 * selected tab's tag is saved in onSaveInstanceState and reselected on recreation; otherwise
 * KEY_DEFAULT_TAB picks the starting tab. Subclasses can override getCustomFragmentInstance to
 * supply a page and onTabChanged to react to selection.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.TabsAdapter;
import com.selbero.azimov.util.Android;

public class TabsPager_F extends Azimov_F {

    private final String TAG = "TabsPager_F";
    private final String TAB_TAG = "tab";
    public static final String KEY_ARRAY_NAMES = "KEY_ARRAY_NAMES";
    public static final String KEY_FRAGMENT_NAME = "KEY_FRAGMENT_NAME";
    public static final String KEY_FRAGMENT_ARGS = "KEY_FRAGMENT_ARGS";
    public static final String KEY_DEFAULT_TAB = "KEY_DEFAULT_TAB";
    TabHost mTabHost;
    ViewPager mViewPager;
    TabsAdapter mTabsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabs_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
        // A TabHost looked up with findViewById must have setup() called before any tab spec is
        // added, so this has to come before the adapter's addTab calls.
        mTabHost.setup();
        mViewPager = (ViewPager) getView().findViewById(R.id.pager);

        mTabsAdapter = new TabsAdapter(getActivity(), mTabHost, mViewPager) {

            @Override
            public Fragment getItem(int position) {
                // The subclass hook is asked first; a null result falls back to the adapter's own
                // page for that position.
                Fragment fragment = getCustomFragmentInstance(position);
                if (fragment == null) {
                    fragment = super.getItem(position);
                }
                return fragment;
            }

            @Override
            public void onTabChanged(String tabId) {
                // Passes the numeric index of the newly current tab to this fragment's hook before
                // the adapter does its own handling of the change.
                TabsPager_F.this.onTabChanged(TabsPager_F.this.mTabHost.getCurrentTab());
                super.onTabChanged(tabId);
            }
        };

        Bundle arguments = getArguments();

        // Without a name array no tabs are added and the restore steps below are skipped.
        if (arguments != null && arguments.containsKey(KEY_ARRAY_NAMES)) {

            String[] tabsNames = arguments.getStringArray(KEY_ARRAY_NAMES);
            // The class name is resolved once, so every tab gets a page of the same fragment class
            // with the same argument bundle.
            Class<?> fragmentName = Android.getClassFromString(arguments.getString(KEY_FRAGMENT_NAME));
            Bundle fragmentArgs = arguments.getBundle(KEY_FRAGMENT_ARGS);

            for (String tabName : tabsNames) {
                // Create tab view, set the tab text
                View tab = View.inflate(getActivity(), R.layout.tab_view, null);
                TextView textView = (TextView) tab.findViewById(R.id.title);
                textView.setText(tabName);
                // Add the tab to the adapter
                mTabsAdapter.addTab(mTabHost.newTabSpec(tabName).setIndicator(tab), fragmentName, fragmentArgs);
            }

            // Tabs are referred to by tag, which is the tab name passed to newTabSpec; after
            // recreation the saved tag wins, otherwise KEY_DEFAULT_TAB is read as a tab name, not
            // an index, and if it is absent the host keeps its first tab.
            if (savedInstanceState != null) {
                mTabHost.setCurrentTabByTag(savedInstanceState.getString(TAB_TAG));
            } else {
                String defaultTabTag = arguments.getString(KEY_DEFAULT_TAB);
                if (defaultTabTag != null) {
                    mTabHost.setCurrentTabByTag(defaultTabTag);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current tab's tag under TAB_TAG so onActivityCreated can reselect it by name.
        outState.putString(TAB_TAG, mTabHost.getCurrentTabTag());
    }

    /**
     * Override to supply the page for a position; returning null keeps the adapter's default.
     */
    protected Fragment getCustomFragmentInstance(int position) {
        return null;
    }

    protected void onTabChanged(int currentTab) {

    }

}
