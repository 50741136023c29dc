/*
 * Builds PendingIntents and posts notifications. preparePendingIntent wraps a broadcast Intent
 * that carries requestCode, title and subtitle extras. launchNotif either wraps an activity launch
 * or takes a ready PendingIntent, then posts it.
 */
package com.selbero.azimov.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;

/**
 * A class for preparing notifications for launch.
 * */
public class Notifications {
	
    /**
     * Notification id for the new database notification.
     */
    public static final int ID_NEW_DB = -10;
	
	
	public static PendingIntent preparePendingIntent(Context c, int requestCode, String title, String subtitle, String mClass){
		// The class is looked up by name. When the lookup yields null, the method returns null, so
		// callers must check.
		final Class<?> classToLaunch = Android.getClassFromString(mClass);
		if (classToLaunch != null){
			return preparePendingIntent(c, requestCode, title, subtitle, classToLaunch);
		}
		return null;
	}
	

	public static PendingIntent preparePendingIntent(Context c, int requestCode, String title, String subtitle, Class mClass){
		
        Intent intent = new Intent(c, mClass);
        
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        
        
        // The broadcast is created with Model.CONTEXT, not c. FLAG_UPDATE_CURRENT means a repeat
        // call with the same requestCode and target reuses the pending intent but replaces its
        // extras.
        return PendingIntent.getBroadcast(Model.CONTEXT, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	

	public static void launchNotif(Context c, String title, String subtitle, Class klass, int req){

		Intent newIntent = new Intent(c, klass);
    	// NEW_TASK lets the activity start even when c is not an Activity.
    	newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	PendingIntent contentIntent = PendingIntent.getActivity(c, req, newIntent, 0);
    	
    	launchNotif(c, title, subtitle, contentIntent, req);
	}
	
	public static void launchNotif(Context c, String title, String subtitle, PendingIntent contentIntent, int requestCode){
		
		Notification notif = new Notification(R.drawable.app_icon, title, System.currentTimeMillis());
		// The notification clears itself when tapped and uses the default sound and vibration.
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.defaults |= Notification.DEFAULT_SOUND;
		notif.defaults |= Notification.DEFAULT_VIBRATE;
		notif.setLatestEventInfo(c, title, subtitle, contentIntent);
	
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// requestCode doubles as the notification id, so posting again with the same id replaces
		// the notification already shown.
		nm.notify(requestCode, notif);
		
	}
	

}
