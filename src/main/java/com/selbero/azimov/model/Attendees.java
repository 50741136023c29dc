/*
 * Starts a background service that fetches attendees using the favorites token, and reads or
 * deletes the JSON that is cached for them. By default the cache is a single attendees.json file
 * in the model cache folder.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.Intent;

import com.selbero.azimov.services.FavoriteSync;
import com.selbero.azimov.services.GetAttendeesService;

import java.io.File;

public class Attendees {
    public static final String KEY_REQUESTID = "com.selbero.azimov.model.Attendees.KEY_REQUESTID";

    public static final String EXTRA_ATTENDEE_JSON = "com.selbero.azimov.model.Attendees.EXTRA_ATTENDEE_JSON";

    public static final String CACHE_FULL_FILEPATH = Model.CACHE_FOLDER + "attendees.json";
    /**
     * Has the same value as CACHE_FULL_FILEPATH.
     */
    public static final String CACHE_FILENAME = Model.CACHE_FOLDER + "attendees.json";

    public static void requestAttendees(Context context) {
        // The sync helper is initialized before its token is read, so the service is sent the
        // current token.
        FavoriteSync.initialize(context);
        Intent service = new Intent(context,GetAttendeesService.class);
        service.putExtra("com.selbero.azimov.services.GetAttendeesService.EXTRA_TOKEN",FavoriteSync.getToken(context));
        context.startService(service);
    }

    public static void removeCache(Context context) {
        File f = new File(CACHE_FULL_FILEPATH);
        if(f.exists()) {
            f.delete();
        }
    }

    public static String getAttendeesJsonString(Context context, String filePath) {
        // A null path reads the default cache file as a full path; any other path is passed as a
        // key, so Cache reads the md5-named file for it in the cache folder.
        return Cache.getString((filePath==null)?CACHE_FULL_FILEPATH:filePath,(filePath==null)?true:false);
    }

    public static String getAttendeesJsonString(Context context){
        return getAttendeesJsonString(context,null);
    }
}
