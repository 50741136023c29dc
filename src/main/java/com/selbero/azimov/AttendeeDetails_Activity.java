/*
 * Shows the details of one attendee. After base initialisation it sets the shared fragment layout
 * and always places a fresh ActionBar_F in the action bar slot. On first creation only, it adds
 * AttendeeDetails_F and FooterTabbar_F, each of which gets the launching intent's extras as its
 * arguments.
 */
package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.AttendeeDetails_F;
import com.selbero.azimov.fragments.FooterTabbar_F;

/**
 * Attendee Details activity
 * 
 * Activity wrapper for com.selbero.azimov.fragments.AttendeeDetails_F
 *
 */
public class AttendeeDetails_Activity extends Azimov_Activity {
  
  @Override
  protected void onCreate(final Bundle savedState) {
    super.onCreate(savedState);
    if (!super.requiresInit) {
      // android need to set the content view first
      setContentView(R.layout.fragments_activity);
      
      // This runs on restore as well; replace swaps out any restored action bar instead of
      // stacking a second one.
      getSupportFragmentManager().beginTransaction().replace(R.id.layout_actionbar, getActionBar_f()).commit();
      
      if (savedState == null) {
        AttendeeDetails_F contentFragment = new AttendeeDetails_F();
        // pass extras bundle to content fragment
        contentFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.layout, contentFragment).commit();
        
        FooterTabbar_F footerTabbarFragment = new FooterTabbar_F();
        
        // pass extras bundle to footer fragment
        footerTabbarFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.layout_footer_tabbar, footerTabbarFragment).commit();
      }
    }
  }

  /**
   * Returns a new instance on each call. Because the method is public and not final, a subclass
   * can override it to supply a different action bar.
   */
  public ActionBar_F getActionBar_f() {
    return new ActionBar_F();
  }
 
}
