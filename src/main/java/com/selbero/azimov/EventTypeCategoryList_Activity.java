/*
 * Shows the event type category list and opens the index list for a chosen category. onCreate adds
 * the content fragment from getContentFragment. When the superclass does not use
 * ActionBarSherlock, it also adds an action bar and a footer tab bar. In landscape on dual pane
 * layouts it switches to the two-pane arrangement.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.EventTypeCategoryList_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.interfaces.OnEventTypeCategorySelectedListener;
import com.selbero.azimov.model.Category;

public class EventTypeCategoryList_Activity extends Azimov_Activity implements OnEventTypeCategorySelectedListener {

    public static final String TAG = "EventCategoryList_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!super.requiresInit) {
            setContentView(R.layout.fragments_activity);

            // Skipped on restore, because the fragment manager brings back the earlier fragments.
            if (savedInstanceState == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if (!super.useActionBarSherlock) {
                    ft.add(R.id.layout_actionbar, new ActionBar_F());
                }
                ft.add(R.id.layout, getContentFragment());
                if (!super.useActionBarSherlock) {
                    FooterTabbar_F mFooterFragment = new FooterTabbar_F();
                    mFooterFragment.setArguments(getIntent().getExtras());
                    ft.add(R.id.layout_footer_tabbar, mFooterFragment);
                }
                ft.commit();

            }

            // handle two panes UI
            if (getResources().getBoolean(R.bool.dualPane)
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Runs on every creation because the layout is inflated anew. It shows the right
                // pane and hides the action bar, second top bar and footer tab bar.
                findViewById(R.id.layoutright).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_actionbar).setVisibility(View.GONE);
                findViewById(R.id.layout_topbar2).setVisibility(View.GONE);
                findViewById(R.id.layout_footer_tabbar).setVisibility(View.GONE);
            }

        }

    }

    /**
     * Subclasses can override this to show a different content fragment while keeping the same
     * surrounding layout and selection handling.
     */
    protected Fragment getContentFragment() {
        return new EventTypeCategoryList_F();
    }

    @Override
    public void onEventTypeCategorySelected(long serial) {
        Intent intent = new Intent(this, IndexList_Activity.class);
        // The serial is narrowed to int and sent to the index list screen as the category extra.
        intent.putExtra(Category.KEY_SERIAL, (int) serial);
        startActivity(intent);
    }

}
