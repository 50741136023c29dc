/*
 * Generic host for a single fragment chosen by name. launch puts a forced title and the fragment
 * class's simple name into the intent. On first creation, onCreate turns that name into a fragment
 * through Android.getFragmentFromString and adds it to the content container. Restored instances
 * rely on the fragment manager instead.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.util.Android;

public class AzimovFragment_Activity extends Azimov_Activity {
  public static final String TAG = "AzimovFragment_Activity";
  public static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";
  
  @Override
  protected void onCreate(final Bundle savedState) {
    super.onCreate(savedState);
    if (!super.requiresInit) {
      // android need to set the content view first
      setContentView(R.layout.fragments_activity);
      
      if (savedState == null) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
        Bundle extras = getIntent().getExtras();
        
        // Without the extra, an empty transaction is committed and the container stays empty.
        if (extras.containsKey(EXTRA_FRAGMENT_NAME)){
          String fragmentName = extras.getString(EXTRA_FRAGMENT_NAME);

          Fragment fragment = Android.getFragmentFromString(fragmentName);
          ft.add(R.id.layout, fragment);
        }
        
        ft.commit();
      }
    }
  }
  
  public static void launch(Context context, String title, Class<?> className) {

    Intent intent = new Intent(context, AzimovFragment_Activity.class);


    // pass the title to force
    intent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE", title);

    // pass fragment name to AzimovFragment_Activity
    intent.putExtra(EXTRA_FRAGMENT_NAME, className.getSimpleName());

    context.startActivity(intent);

  }
  
}
