/*
 * Builds the top filter list screen from an action bar, a TopFilterList_F and a footer tab bar,
 * committed together only on a fresh start. The list fragment gets the adapter class name from the
 * setting top_filter_list_adapter_class. A selection opens TopFilterDetails_Activity for that
 * serial.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.TopFilterList_F;
import com.selbero.azimov.interfaces.OnTopFilterSelectedListener;

/**
 * Lists all TopFilters; selecting one opens its details.
 */
public class TopFilterList_Activity extends Azimov_Activity
        implements OnTopFilterSelectedListener {

    public static final String TAG = "TopFilterList_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!requiresInit) {
            this.setContentView(R.layout.fragments_activity);
            if (savedInstanceState == null) {
                FragmentManager fm = this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.replace(R.id.layout_actionbar, new ActionBar_F());

                TopFilterList_F mTopFilterListFragment = new TopFilterList_F();
                Bundle args = new Bundle();
                String top_filter_adapter_class = Settings.getString("top_filter_list_adapter_class");
                // When the setting is absent, the bundle has no adapterName key at all rather than
                // a null value.
                if (top_filter_adapter_class != null)
                    args.putString("adapterName", top_filter_adapter_class);
                mTopFilterListFragment.setArguments(args);
                ft.replace(R.id.layout, mTopFilterListFragment);

                // add footer tab
                FooterTabbar_F mFooterTabbar_f = new FooterTabbar_F();
                // The footer receives this activity's incoming extras, which are null when the
                // intent has none.
                mFooterTabbar_f.setArguments(this.getIntent().getExtras());
                ft.replace(R.id.layout_footer_tabbar, mFooterTabbar_f);

                ft.commit();
            }
        }
    }

    @Override
    public void OnTopFilterSelected(long serial) {
        Intent details = new Intent(this, TopFilterDetails_Activity.class);

        // The serial is kept as a long so that the getLongExtra call in TopFilterDetails_Activity
        // finds it. An int extra under this key would read there as the default 0.
        details.putExtra(TopFilterDetails_Activity.KEY_SERIAL, serial);
        startActivity(details);
    }

}
