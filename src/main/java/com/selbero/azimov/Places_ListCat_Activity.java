/*
 * Shows the category venue list with a footer tab bar, beneath an action bar whose map button
 * opens Places_GMap_Activity. Unlike the alphabetical list, the list fragment here gets no intent
 * arguments.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.Places_ListCat_F;

@Deprecated
public class Places_ListCat_Activity extends Azimov_Activity {
  @SuppressWarnings("unused")
  private static final String TAG = "Places_ListCat_Activity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(!super.requiresInit) {
      setContentView(R.layout.fragments_activity);
      // Each fragment is added in its own committed transaction; the action bar replaces any
      // restored one after recreation.
      getSupportFragmentManager().beginTransaction().replace(R.id.layout_actionbar, getActionBar_f()).commit();
      // Only the footer receives the intent extras. Both fragments are added only on a fresh
      // start, and the fragment manager restores them afterwards.
      if(savedInstanceState == null) {
        getSupportFragmentManager().beginTransaction().add(R.id.layout, new Places_ListCat_F()).commit();
        FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
        mFooterTabbarFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.layout_footer_tabbar, mFooterTabbarFragment).commit();
      }
    }
  }

  /**
   * A new ActionBar_F is built on every call, and the replace above runs on each create. The
   * button's listener therefore always refers to the current activity instance.
   */
  public ActionBar_F getActionBar_f() {
    ActionBar_F actionBar_f = new ActionBar_F();

    final ImageButton map = ActionBar_F.createImageButton(R.drawable.ic_dialog_map);
    map.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Places_ListCat_Activity.this, Places_GMap_Activity.class);
        startActivity(intent);
      }
    });

    actionBar_f.addButton(map);
    return actionBar_f;
  }
}
