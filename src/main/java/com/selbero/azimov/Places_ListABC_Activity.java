/*
 * Shows the alphabetical venue list with a footer tab bar, under an action bar built here. The
 * action bar's single map button opens Places_GMap_Activity.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.Places_ListABC_F;

public class Places_ListABC_Activity extends Azimov_Activity {

  public static final String TAG = "Places_ListABC_Activity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!super.requiresInit) {
      setContentView(R.layout.fragments_activity);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      // The action bar fragment is replaced on every create, including recreation, unlike the list
      // and footer below.
      ft.replace(R.id.layout_actionbar, getActionBar_f());
      // The list and the footer are added only on a fresh start, and each gets the intent extras.
      // After recreation the fragment manager restores them.
      if (savedInstanceState == null) {
        Places_ListABC_F listABC_f = new Places_ListABC_F();
        listABC_f.setArguments(getIntent().getExtras());
        ft.add(R.id.layout, listABC_f);

        FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
        mFooterTabbarFragment.setArguments(getIntent().getExtras());
        ft.add(R.id.layout_footer_tabbar, mFooterTabbarFragment);
      }
      ft.commit();
    }
  }

  /**
   * Builds a new ActionBar_F on each call, holding one image button. The button starts the map
   * activity with a plain intent, with none of the stack clearing that launchActivity applies.
   */
  public ActionBar_F getActionBar_f() {
    ActionBar_F actionBar_f = new ActionBar_F();

    final ImageButton map = ActionBar_F.createImageButton(R.drawable.ic_dialog_map);
    map.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(Places_ListABC_Activity.this, Places_GMap_Activity.class);
        startActivity(intent);
      }
    });

    actionBar_f.addButton(map);
    return actionBar_f;
  }
}
