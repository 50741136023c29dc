/*
 * Shows a friends list for a Facebook place between an action bar and a footer tab bar. On a fresh
 * start it adds each of the three fragments in its own separate transaction.
 */
package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.FbPlacesFriendsList_F;
import com.selbero.azimov.fragments.FooterTabbar_F;

public class FbPlacesFriendsList_Activity extends Azimov_Activity {
  /**
   * Intent extra keys for the place; whether the place id is present decides whether the friends
   * list receives the extras.
   */
  public static final String KEY_FACEBOOK_PLACE_ID = "keyFbPlaceId";
  public static final String KEY_FACEBOOK_PLACE_NAME = "keyFbPlaceName";
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (requiresInit) return;

    setContentView(R.layout.fragments_activity);

    // check for reconstruction
    if (savedInstanceState == null) {
      // get reference to fragment manager
      // and add fragment
      getSupportFragmentManager().beginTransaction()
          .add(R.id.layout_actionbar, new ActionBar_F()).commit();
      FbPlacesFriendsList_F mFriendsList = new FbPlacesFriendsList_F();
      // Without a place id extra the friends list gets no arguments, while the footer tab bar
      // below always gets the extras as they are, possibly null.
      if (getIntent()!=null &&
          getIntent().hasExtra(KEY_FACEBOOK_PLACE_ID)) {
        mFriendsList.setArguments(getIntent().getExtras());
      }
      getSupportFragmentManager().beginTransaction().add(R.id.layout, mFriendsList).commit();
      FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
      mFooterTabbarFragment.setArguments( getIntent().getExtras() );
      getSupportFragmentManager().beginTransaction().add(R.id.layout_footer_tabbar, mFooterTabbarFragment).commit();
    }
  }
}
