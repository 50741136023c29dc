/*
 * Shows the attendee list with a login/logout button in the action bar and fetches attendees
 * through GetAttendeesService. requestAttendees stores a timestamp request id in Prefs, starts the
 * service with the saved credentials and shows the spinner. The service's broadcast is received
 * only while the activity is resumed, and it is acted on only when its id matches the stored one.
 * logout clears the cache and the stored id. onResume starts a new request when the user is logged
 * in and more than 15 minutes have passed since the last matched reply.
 */
package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selbero.azimov.fragments.ActionBar_F;
import com.selbero.azimov.fragments.AttendeeList_F;
import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.model.Attendees;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.services.GetAttendeesService;
import com.selbero.azimov.services.Sync;

public class AttendeeList_Activity extends Azimov_Activity {
  public static final String TAG = "AttendeeList_Activity";
  
  /**
   * 15 × 60 × 1000 = 900000 ms.
   */
  private static final long UPDATE_INTERVAL_MILLIS = 15L * 60L * 1000L;//15min

  /**
   * Set only when a matching reply arrives, not when a request is sent. At 0, the first onResume
   * while logged in always sends a request.
   */
  private long mLastUpdateMillis = 0;
  
  // the contentFragment
  private AttendeeList_F mContentFragment;
  
  // the actionbar fragment
  private ActionBar_F mActionBarFragment;
  
  // the footer fragment
  private FooterTabbar_F mFooterFragment;

  // login button
  private Button mLoginButton;

  /**
   * Receives the result of the latest attendee request
   */
  private BroadcastReceiver mAttendeesReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      
      String receivedRequestId = intent.getStringExtra("com.selbero.azimov.services.GetAttendeesService.EXTRA_REQUESTID");
      String lastRequestId = Prefs.getInstance(context).get("com.selbero.azimov.model.Attendees.KEY_REQUESTID", "");
      
      // Only the reply to the latest request is handled. A reply with an older id is ignored, and
      // so is any reply after logout, because logout stores "" as the id.
      if (receivedRequestId.equals(lastRequestId)){
        mLastUpdateMillis = System.currentTimeMillis();
        
        String errorId = intent.getStringExtra("com.selbero.azimov.services.GetAttendeesService.EXTRA_ERROR_ID");
        
        // Error id "3" logs out and shows the password error, "-2" shows the network error, and
        // any other id shows the combined message.
        if (errorId != null) {
          // respond to error messages
          if (errorId.equals("3")) {
            logout(context);
            
            Toast.makeText(context, R.string.login_password_error, Toast.LENGTH_LONG).show();
            
          } else if (errorId.equals("-2")) {
            Toast.makeText(context, R.string.login_network_error, Toast.LENGTH_LONG).show();
            
          } else {
            Toast.makeText(context, R.string.login_password_internet_error, Toast.LENGTH_LONG).show();
          }
        }else{
          mLoginButton.setText(R.string.logout);
        }
        
        // The list reloads and the spinner hides on both success and error.
        mContentFragment.loadAttendees();
        mActionBarFragment.hideActivityIndicator();
      }
    }
  };

  /**
   * Logs in or out when the login button is clicked
   */
  private View.OnClickListener mOnLoginListener = new View.OnClickListener() {

    public void onClick(final View view) {
      // When logged out, logout first clears leftover state and then the dialog asks for
      // credentials. When logged in, a click only logs out.
      if (!Sync.isLoggedIn(AttendeeList_Activity.this)) {
        logout(AttendeeList_Activity.this);
        showLoginDialog();
        
      } else {
        logout(AttendeeList_Activity.this);
      } 
    }
  };
  
  @Override
  public void onResume() {
    super.onResume();
    
    // register broadcast receiver
    IntentFilter iFilter = new IntentFilter("com.selbero.azimov.services.GetAttendeesService.ACTION_GET_ATTENDEES");
    iFilter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered here and unregistered in onPause, so replies that arrive while paused are missed
    // and mLastUpdateMillis keeps its old value.
    registerReceiver(mAttendeesReceiver, iFilter);
    
    if (Sync.isLoggedIn(this)) {
      mLoginButton.setText(R.string.logout);
      
      // Example: with the last reply 600000 ms ago, no request is sent; once more than 900000 ms
      // have passed, one is.
      if (System.currentTimeMillis()-mLastUpdateMillis>UPDATE_INTERVAL_MILLIS){
        requestAttendees();
      }
      
    } else {
      mLoginButton.setText(R.string.login);
    }
  }

  @Override
  public void onPause() {
    try {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
      // the exception is caught so that super.onPause still runs.
      unregisterReceiver(mAttendeesReceiver);
    } catch (IllegalArgumentException e) {
        e.printStackTrace();
    }
    
    super.onPause();
  }
    
  @Override
  protected void onCreate(final Bundle savedState) {
    super.onCreate(savedState);
    
    if (!super.requiresInit) {
      // android need to set the content view first
      setContentView(R.layout.fragments_activity);
      
      // A new button is made on every creation, so both branches below must hand it to the action
      // bar fragment.
      mLoginButton = new Button(this);
      mLoginButton.setOnClickListener(mOnLoginListener);
      
      if (savedState == null) {
        mActionBarFragment = new ActionBar_F();
        mActionBarFragment.addButton(mLoginButton);
        getSupportFragmentManager().beginTransaction().add(R.id.layout_actionbar, mActionBarFragment).commit();
        
        mContentFragment = new AttendeeList_F();
        getSupportFragmentManager().beginTransaction().add(R.id.layout, mContentFragment).commit();
        
        mFooterFragment = new FooterTabbar_F();
        // pass extras bundle to footer fragment
        mFooterFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.layout_footer_tabbar, mFooterFragment).commit();
      } else {
        // reuse the fragments restored by the fragment manager
        mActionBarFragment = (ActionBar_F) getSupportFragmentManager().findFragmentById(R.id.layout_actionbar);
        mActionBarFragment.addButton(mLoginButton);
        mContentFragment = (AttendeeList_F) getSupportFragmentManager().findFragmentById(R.id.layout);
        mFooterFragment = (FooterTabbar_F) getSupportFragmentManager().findFragmentById(R.id.layout_footer_tabbar);
      }
    }
  }
  
  /**
   * Clearing the stored request id makes any reply still in flight fail the id check in
   * mAttendeesReceiver.
   */
  protected void logout(final Context context) {
    mActionBarFragment.hideActivityIndicator();
    
    mLoginButton.setText(R.string.login);
    
    Attendees.removeCache(this); // remove all cached attendees 
    
    // save empty requestId
    Prefs.getInstance(this).put("com.selbero.azimov.model.Attendees.KEY_REQUESTID", "");
    
    Sync.logout(context);
    
    // update attendee list
    mContentFragment.loadAttendees();
  }

  protected void showLoginDialog() {
    LayoutInflater factory = LayoutInflater.from(this);
    View view = factory.inflate(R.layout.sync_login, null);
        
    final EditText input_username = (EditText)view.findViewById(R.id.sync_username);
    final EditText input_password = (EditText)view.findViewById(R.id.sync_password);
    final EditText input_token = (EditText)view.findViewById(R.id.sync_conf_code);
        
    // The conference-code field is made visible in this dialog.
    view.findViewById(R.id.confCodeLayout).setVisibility(View.VISIBLE);
        
    // show dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.login_to_your_account);
    builder.setView(view);
    builder.setNegativeButton(R.string.cancel, null);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
            String username = input_username.getText().toString();
            String password = input_password.getText().toString();
            String token = input_token.getText().toString();
            
            // The credentials are saved first because requestAttendees reads them back from Prefs
            // rather than taking them as arguments.
            saveCreds(username, password, token);
                
            requestAttendees();
        }
    });
    builder.create().show();
  }

  protected void saveCreds(String username, String password, String token) {
    Prefs.getInstance(this).put("Sync_username", username);
    Prefs.getInstance(this).put("Sync_password", password);
    Prefs.getInstance(this).put("Sync_token", token);
  }

  protected void requestAttendees() {
    // get password and username from prefs
    String username = Prefs.getInstance(this).get("Sync_username", "");
    String password = Prefs.getInstance(this).get("Sync_password", "");
    
    String token = Prefs.getInstance(this).get("Sync_token", "");
    // The request id is the current time in milliseconds as a string. It is stored before the
    // service starts so that the receiver can match the reply.
    String requestId = String.valueOf(System.currentTimeMillis());
    
    Prefs.getInstance(this).put("com.selbero.azimov.model.Attendees.KEY_REQUESTID", requestId);
    
    Toast.makeText(this, R.string.updating_attendee_list, Toast.LENGTH_SHORT).show();

    // fire service
    Intent serviceIntent = new Intent(this, GetAttendeesService.class);
    serviceIntent.putExtra("com.selbero.azimov.services.GetAttendeesService.EXTRA_USERNAME", username);
    serviceIntent.putExtra("com.selbero.azimov.services.GetAttendeesService.EXTRA_PASSWORD", password);
    serviceIntent.putExtra("com.selbero.azimov.services.GetAttendeesService.EXTRA_TOKEN", token);
    
    serviceIntent.putExtra("com.selbero.azimov.services.GetAttendeesService.EXTRA_REQUESTID", requestId);
    
    startService(serviceIntent);
    
    // The spinner stays visible until a matching reply arrives or logout hides it.
    mActionBarFragment.showActivityIndicator();
  }
}
