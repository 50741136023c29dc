/*
 * An IntentService that, for every intent it handles, broadcasts ACTION_LOGIN with success set to
 * true and a fixed message. The content of the incoming intent is never read. The action and extra
 * names are all built from TAG.
 */
package com.selbero.azimov.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class LoginService extends IntentService
{
	public static final String TAG = "com.selbero.azimov.services.LoginService";
	public static final String ACTION_LOGIN = TAG + ".ACTION_LOGIN";
	public static final String EXTRA_MESSAGE = TAG + ".EXTRA_MESSAGE";
	public static final String EXTRA_SUCCESS = TAG + ".EXTRA_SUCCESS";

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.e(TAG, "Service Started.. ");
	}
	
	@Override
	public void onDestroy()
	{
		Log.e(TAG, "Service Destroyed.. ");
		super.onDestroy();
	}
	
	public LoginService()
	{
		// IntentService uses this name for its worker thread.
		super(TAG);
	}

	public LoginService(String name)
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.e(TAG, "Doing something cool here.. ");

		// send broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_LOGIN);
		// Receivers must list the default category in their intent filter to match this broadcast.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_SUCCESS, true);
		broadcastIntent.putExtra(EXTRA_MESSAGE, "all is fine");
		sendBroadcast(broadcastIntent);
	}
	
}
