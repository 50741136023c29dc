/*
 * Builds share texts and links for events, indexes, the app and map pins, and sends them by SMS,
 * email, a Twitter activity, Google+ or a Facebook publish dialog; it also runs Facebook and
 * Foursquare place lookups and check-ins. Every method is static and reads its configuration from
 * Settings and from string resources, through the passed Context or Model.CONTEXT. The text
 * builders feed the senders: for example, shareIndexViaTwitter formats its text with
 * checkOutXatFestivalGetFreeAppTwitter and hands it to shareViaTwitter. Each Facebook entry point
 * first checks AUTH_facebook_key and then builds a new Facebook object for that call. Except for
 * logoutFacebook, it then opens a forced authorization dialog and does its real work only in that
 * dialog's onComplete callback, reporting results to the caller's listener.
 */
package com.selbero.azimov.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.Twitter_Activity;
import com.selbero.azimov.interfaces.OnFacebookIdListener;
import com.selbero.azimov.interfaces.OnFbPlacesResultListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.social.Foursquare;
import com.selbero.azimov.social.GooglePlusApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtil {

    /**
     * Pairs one share-menu label with the drawable resource id of its icon, so a menu can show
     * both from a single entry.
     */
    public static class ShareItem
    {
        public String label;
        public int iconResId;

        public ShareItem(String label, int iconResId) {
            this.label = label;
            this.iconResId = iconResId;
        }
    }
    
    /**
     * Walks share_items and share_item_icons as parallel arrays, where position i links a label to
     * its icon name, so both arrays must keep the same order and the icon array must be at least
     * as long as the label array. Entries are matched by equality against the localized Twitter
     * and Facebook strings. Unconfigured Twitter or Facebook entries are dropped, and the order of
     * the rest is kept.
     */
    public static ShareItem[] getShareItemsAndIcons(Context c)
    {
        List<ShareItem> list = new ArrayList<ShareItem>();
        String[] items = c.getResources().getStringArray(R.array.share_items);
        String[] itemsIcons = c.getResources().getStringArray(R.array.share_item_icons);

        // CHECK REQUIREMENTS: disable any of the entries below if they are not available
        //--------------------------------------------------------------------------------------
        int i = 0;
        for (String item : items) {

            // Entries other than Twitter and Facebook are never filtered and are always added.
            boolean addItem = true;

            // Twitter: only allowed if the Twitter options are set
            if (item.equals(c.getString(R.string.Twitter))) {

                // the twitter config and auth must be set
                if (TextUtils.isEmpty(Settings.getString("AUTH_twitter_key", null))
                        || TextUtils.isEmpty(Settings.getString("AUTH_twitter_secret", null))
                        || !Settings.getBoolean("CONFIG_twitter_enable", false)) {
                    // Twitter needs a non-empty key, a non-empty secret and CONFIG_twitter_enable
                    // set to true; a missing flag counts as false.
                    addItem = false;
                }
            }
            // Facebook: only allowed if an app id and secret are set
            else if (item.equals(c.getString(R.string.Facebook))) {
                if (TextUtils.isEmpty(Settings.getString("AUTH_facebook_key", null))
                        || TextUtils.isEmpty(Settings.getString("AUTH_facebook_secret", null))) {
                    // Facebook needs only a non-empty key and a non-empty secret, with no enable
                    // flag.
                    addItem = false;
                }
            }
            //--------------------------------------------------------------------------------------

            if (addItem) {
                // Because i counts skipped entries too, the icon still comes from the label's own
                // position. Example: items {SMS, Twitter, Email} with Twitter unconfigured give
                // {SMS with icon 0, Email with icon 2}.
                int resId = Android.getResourceId("drawable", itemsIcons[i]);
                list.add(new ShareItem(items[i], resId));
            }

            // Incremented for every entry, kept or not, which keeps i aligned with both source
            // arrays.
            i++;
        }

        // The array is sized to the kept entries only, so its length can be smaller than
        // share_items.
        return list.toArray(new ShareItem[list.size()]);
    }
	
	/**
	 * Returns only the labels, in the same filtered order as getShareItemsAndIcons, so a position
	 * picked from a list built here matches the same position there.
	 */
	public static String[] getShareItems(Context c) {
        ShareItem[] si = getShareItemsAndIcons(c);
        int len = si.length;
        String[] items = new String[len];

        for (int i = 0; i < len; i++) {
            items[i] = si[i].label;
        }
		return items;
	}
	
	public static String checkOutXatFestivalGetFreeApp(String eventName) {
        // The download text may be empty, in which case the result ends with a single trailing
        // space.
        return Model.CONTEXT.getString(R.string.check_out_x_event_at_y, eventName, Settings.getString("info_event_name")) + " " + getAppDownloadString();
	}
	
	/**
	 * Same text as checkOutXatFestivalGetFreeApp, except that the event slot uses the
	 * Twitter_eventname resource when it is not empty.
	 */
	public static String checkOutXatFestivalGetFreeAppTwitter(String eventName) {
        String twitterHash = Model.CONTEXT.getString(R.string.Twitter_eventname);
        String eventCode;
        if (twitterHash.length() > 0) {
            eventCode = twitterHash;
        } else {
            // An empty Twitter_eventname resource falls back to the info_event_name setting.
            eventCode = Settings.getString("info_event_name");
        }
        return Model.CONTEXT.getString(R.string.check_out_x_event_at_y, eventName, eventCode) + " " + getAppDownloadString();
	}
	
	/**
	 * Joins server_root, "app/" and pid with no separator added. Example: a root of "S/" and a pid
	 * of "7" give "S/app/7".
	 */
	public static String getAppDownloadLink() {
        String server = Model.CONTEXT.getString(R.string.server_root);
        String pid = Model.CONTEXT.getString(R.string.pid);
		return server + "app/" + pid;
	}
    
    public static String getAppDownloadString() {
        
        // The resource is read unformatted first, only to test whether it is empty.
        String appShareUrlString = Model.CONTEXT.getString(R.string.app_download_url_string_x);
        // An empty app_download_url_string_x resource turns off the download sentence in every
        // share text that appends it.
        if ( appShareUrlString.length() > 0 ) {
            // Formats the resource with the download link from getAppDownloadLink as its single
            // argument.
            return Model.CONTEXT.getString(
                    R.string.app_download_url_string_x,
                    getAppDownloadLink()
            );  
        }
            
        return "";
    }
	
    /**
     * Base URL for Graph lookups. getFbTotalCheckins appends a place id to it and requests it
     * without authorization.
     */
    public static final String FB_GRAPH_API_URL = "http://graph.facebook.com/";
    
	public static String buildMyPinShareFbBody(Context c, OverlayItem selectedPin) {
		String appName = c.getResources().getString(R.string.app_name);
		// The pin_share_fb_body resource gets app_name as its only argument.
		return c.getResources().getString(R.string.pin_share_fb_body, appName);
	}
	
	/**
	 * Formats pin_share_twitter_body with the info_event_name setting and the pin URL from
	 * buildMyPinShareUrl.
	 */
	public static String buildMyPinShareTwitterBody(Context c, OverlayItem selectedPin) {
		
		String name = Settings.getString("info_event_name");
		String pinUrl = buildMyPinShareUrl(c, selectedPin);
		
		return c.getResources().getString(R.string.pin_share_twitter_body, name, pinUrl);
	}
	
	
	public static String buildMyPinShareEmailSubject(Context c) {
		
		String appName = c.getResources().getString(R.string.app_name);
		// The subject is built from app_name only and takes no pin.
		return c.getResources().getString(R.string.pin_share_email_subject, appName);
	}
	
	public static String buildMyPinShareEmailBody(Context c, OverlayItem selectedPin) {
		
		// Despite the variable name, the email body uses the info_event_name setting, not
		// app_name.
		String appName = Settings.getString("info_event_name");
		
		String pinUrl = buildMyPinShareUrl(c, selectedPin);
		
		return c.getResources().getString(R.string.pin_share_email_body, appName, pinUrl);
	}
	
	
	public static String buildMyPinShareSmsBody(Context c, OverlayItem selectedPin) {
		
		String festName = Settings.getString("info_event_name");
		
		// Formats the SMS body from the event name and the same pin URL that the Twitter and email
		// bodies use.
		return c.getString(R.string.pin_share_sms_body, festName, buildMyPinShareUrl(c, selectedPin));
	}
	
	
	/**
	 * Builds the pin link as server_root + map_mypin_scheme + app_url_scheme + "/" + latitude +
	 * "/" + longitude + "/" + encoded title.
	 */
	public static String buildMyPinShareUrl(Context c, OverlayItem selectedPin) {
		
		String pinScheme = c.getResources().getString(R.string.map_mypin_scheme);
		String pinUrl = c.getResources().getString(R.string.server_root) + pinScheme;
		String cid = c.getResources().getString(R.string.cid);
		
		// GeoPoint stores microdegrees as integers, so each part is divided by 1.0E6 to get
		// decimal degrees. Example: a latitudeE6 of 52520000 becomes 52.52.
		GeoPoint gp = selectedPin.getPoint();
		
		// The title is encoded with the one-argument URLEncoder.encode, which uses the platform
		// default charset and turns spaces into '+'.
		pinUrl += c.getString(R.string.app_url_scheme) + "/" + 
			gp.getLatitudeE6() / 1.0E6 + "/" + 
			gp.getLongitudeE6() / 1.0E6 + "/" + 
			URLEncoder.encode(selectedPin.getTitle());
		
		return pinUrl;
	}
	
    public static void shareIndexViaSms(Activity a, String indexName) {
        // The text comes from checkOutXatFestivalGetFreeApp, and the null recipient lets the user
        // choose one.
        String smsBody = ShareUtil.checkOutXatFestivalGetFreeApp(indexName);
        Android.sendSms(a, null, smsBody);
    }
	
	public static void shareViaTwitter(Activity a, String tweetBody) {

        // Twitter_Activity receives the full tweet text in the "message" extra, with
        // twitter_start_string placed before the body.
        Intent i = new Intent(a, Twitter_Activity.class);
        String s = a.getString(R.string.twitter_start_string);
        i.putExtra("message", s + tweetBody);
        a.startActivity(i);
    }
    
    public static void shareViaEmail(Activity a, String subject, String body) {
        
		// Null recipient; the chooser title is the localized "Share" followed by an ellipsis.
		Android.email(a, null, subject, body, a.getString(R.string.Share) + "...");
    }
	
    public static void shareViaSms(Activity a, String smsBody) {
        Android.sendSms(a, null, smsBody);
    }
    
    public static void shareIndexViaTwitter(Activity a, String indexName) {

        String tweetBody = ShareUtil.checkOutXatFestivalGetFreeAppTwitter(indexName);
        shareViaTwitter(a, tweetBody);
    }
    
	
    /**
     * Subject and body are the same check_out_x_event_at_y text; only the body gets two line
     * breaks and the download sentence.
     */
    public static void shareIndexViaEmail(Activity a, String indexName) {

        // subject
        String s = a.getString(R.string.check_out_x_event_at_y, indexName, Settings.getString("info_event_name"));
        String body = a.getString(R.string.check_out_x_event_at_y, indexName, Settings.getString("info_event_name"));
        body += "\n\n" + getAppDownloadString();
        
        Android.email(a, null, s, body, a.getString(R.string.Share) + "...");
    }
    
    /**
     * A GooglePlusApi is created for each call, with the calling activity, so no activity is
     * kept after the share.
     */
    public static void shareEventViaGooglePlus(Activity a, EventObj e) {
        
        GooglePlusApi gplus = new GooglePlusApi(a);
        
        String description = e.description();
        // Concatenating with "" makes a null description into the text "null".
        gplus.shareLink("" + description, null);
    }

    /**
     * This will share an event via facebook using the facebook's "stream.publish" dialog, 
     * which doesn't require the "publish_stream" permission
     * @param a
     * @param e
     */
	public static void shareEventViaFacebook(Activity a, Event e) {
        
        String name = e.name();
        // href stays null, so shareViaFacebook leaves it out of the attachment.
        String href = null;
        String caption = e.getFacebookCaption();
        String description = e.getFacebookDescription();
        String picture = e.picture_url();
        // An empty picture URL is treated like a missing one, so no media entry is built for it.
        if (picture == null || picture.equals("")) {
            picture = null;
        }
        // The website is the link target of the image media entry, which is added only when both
        // picture and website are set.
        String website = Settings.getString("info_website_url");
        
        shareViaFacebook(a, name, href, caption, description, picture, website);
	}
	
    /**
     * This will share an index via facebook using the facebook's "stream.publish" dialog, 
     * which doesn't require the "publish_stream" permission
     * @param a
     * @param idx
     */
	public static void shareIndexViaFacebook(Activity a, Index idx) {
		
        String name = idx.name();
		String href = null;
        
        String caption = "";
        // Caption rules: zero events gives an empty caption, one event gives only the first start
        // time, and more than one puts the x_events_first count text before the time. Example: 3
        // events give x_events_first(3) followed by the formatted start.
        int numEvents = idx.eventCount();
        
        if (numEvents > 0) {
            
            // add the number of events (if more than 1 event)
            if (numEvents > 1) {
                caption = a.getString(R.string.x_events_first, numEvents);
            }
                    
            // add the start time of the first event
            String timeStamp = null;

            if (idx.eventTimeStartFirst() == null) {
                // A missing first start time is shown as the localized TBA text instead of a date.
                timeStamp = a.getString(R.string.TBA);
            }
            else {
                // format the date    
                timeStamp = DateUtil.getCustomDatetimeFormat(a, DateUtil.getFestivalTimeZone())
                        .format(DateUtil.datetime_from_iso(idx.eventTimeStartFirst())); 
            }

            // append the timestamp to the caption
            caption += timeStamp;
        }
        
        // As with events, an empty picture URL is reduced to null so that no media entry is built.
        String description = idx.getFacebookDescription(); 
        String picture = idx.picture_url();
        if (picture == null || picture.equals("")) {
            picture = null;
        }
        String website = Settings.getString("info_website_url");
        
        shareViaFacebook(a, name, href, caption, description, picture, website);
	}
    
    /**
     * Shares the app itself, with only a name and a caption; description, picture and website are
     * null, so the attachment has no description and no media.
     */
    public static void shareAppViaFacebook(Activity a) {
        
        String name = Settings.getString("info_event_name");
		String href = null;
        // The tell-a-friend text defaults to "", which is still put into the JSON because it is
        // not null.
        String caption = Settings.getString("info_info_tellafriend_body", "");

        String description = null;
        String picture = null;
        String website = null;
        
        shareViaFacebook(a, name, href, caption, description, picture, website);
    }
    
    /**
     * This will share via facebook using the facebook's "stream.publish" dialog, 
     * which doesn't require the "publish_stream" permission
     * @param a
     * @param name
     * @param href
     * @param caption
     * @param description
     * @param picture
     * @param website
     */
	public static void shareViaFacebook(Activity a, String name, String href, String caption, String description, String picture, String website) {
        
        // JSON Structure:
        /*
         * data = {
                    'name': ...,
                    'href': ...,
                    'caption': ...,
                    'description': ...,
                    'media': [{'type': 'image',
                            'src': ...,
                            'href': ...}],
                }
         */
        
        JSONObject jsonFb = new JSONObject();
        // Each field is put only when it is not null, so a missing value becomes an absent key
        // rather than a JSON null.
        try {
            if (name != null) {
                jsonFb.put("name", name);
            }
            if (href != null) {
                jsonFb.put("href", href);
            }
            if (caption != null) {
                jsonFb.put("caption", caption);
            }
            if (description != null) {
                jsonFb.put("description", description);
            }
            // The media array is built only when both picture and website are set, with the
            // website as the image's link target.
            if (picture != null && website != null) {
                JSONObject fbMedia = new JSONObject();
                fbMedia.put("type", "image");
                fbMedia.put("src", picture);
                fbMedia.put("href", website);
                JSONArray fbMediaArray = new JSONArray();
                fbMediaArray.put(fbMedia);
                jsonFb.put("media", fbMediaArray);
                
            }

        } catch (JSONException e) {
            // On a JSONException the stack trace is logged and the partly built object is still
            // sent.
            e.printStackTrace();
        }
        
        // share via facebook
        ShareUtil.shareViaFacebook(a, jsonFb.toString());
    }
    
	/**
	 * Share a string (JSON) via facebook (stream dialog)
	 * @param a
	 * @param jsonToSend
	 */
    public static void shareViaFacebook(final Activity a, final String jsonToSend) {
        
        // make sure app id is set
        final String AUTH_key = Settings.getString("AUTH_facebook_key", null);
        // Without an app id the user sees a toast and nothing else happens.
        if (TextUtils.isEmpty(AUTH_key)) {
            Toast.makeText(a, "You must specify your application ID when instantiating a Facebook object (AUTH_facebook_key)", Toast.LENGTH_SHORT).show();
        }
        else {
         
            // Authorizes with an empty permission list and a forced dialog; the publish dialog
            // opens only from onComplete, and authorization errors or a cancel end the flow
            // silently.
            final Facebook fb = new Facebook(AUTH_key);
            fb.authorize(a, new String[0], Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
                
                @Override
                public void onFacebookError(com.facebook.android.FacebookError e){
                }

                @Override
                public void onError(com.facebook.android.DialogError e){
                }

                @Override
                public void onComplete(Bundle values){

                    Bundle parameters = new Bundle();
                    // The message is left empty, and the JSON built by the other overload goes in
                    // as the attachment.
                    parameters.putString("message", "");
                    
                    parameters.putString("attachment", jsonToSend);

                    fb.dialog(a, "stream.publish", parameters, new Facebook.DialogListener()              
                    {
                        @Override
                        public void onComplete(Bundle values)   
                        {
                            // post_id is present only when a wall post was made; the outcome is
                            // only logged and reaches no caller.
                            final String postId = values.getString("post_id");
                            if (postId != null) 
                                Log.d("Facebook-DialogListener", "Dialog Success! post_id=" + postId);
                            else 
                                Log.d("Facebook-DialogListener", "No wall post made");
                        }                               
                        @Override
                        public void onFacebookError(FacebookError e)    {}

                        @Override
                        public void onError(DialogError e)  {}

                        @Override
                        public void onCancel()  {}
                    });
                }

                @Override

                public void onCancel(){
                }
            });
        }
    }

    /**
     * Logout the facebook session
     * @param c
     */
    public static void logoutFacebook(final Context c) {
        // make sure app id is set
        final String AUTH_key = Settings.getString("AUTH_facebook_key", null);
        // Same app-id check as the other Facebook methods: an empty key only shows a toast.
        if (TextUtils.isEmpty(AUTH_key)) {
            Toast.makeText(c, "You must specify your application ID when instantiating a Facebook object (AUTH_facebook_key)", Toast.LENGTH_SHORT).show();
        }
        else {
         
            // A new Facebook object is built from the key for the logout call.
            final Facebook fb = new Facebook(AUTH_key);
            try {
                fb.logout(c);
            }
            catch (IOException e) {
                // An IOException from logout is logged and not passed to the caller.
                e.printStackTrace();
            }
        }
    }
	
    /**
     * Get the user's facebook id
     * 
     * @param a the current activity
     * @param facebookIdListener a listener to receive the id or error
     */
    public static void getFacebookId(final Activity a, final OnFacebookIdListener facebookIdListener) {
        
        // make sure app id is set
        final String AUTH_key = Settings.getString("AUTH_facebook_key", null);
        // With no app id only a toast is shown, and no listener method is called in this case.
        if (TextUtils.isEmpty(AUTH_key)) {
            Toast.makeText(a, "You must specify your application ID when instantiating a Facebook object (AUTH_facebook_key)", Toast.LENGTH_SHORT).show();
        }
        else {
         
            final Facebook fb = new Facebook(AUTH_key);
            // Each outcome reaches exactly one listener method: errors call onFacebookIdFail with
            // the error text, cancel calls onFacebookIdCancel, and completion leads to a result
            // from the background request.
            fb.authorize(a, new String[0], Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
                
                @Override
                public void onFacebookError(com.facebook.android.FacebookError e){
                    facebookIdListener.onFacebookIdFail(e.toString());
                }

                @Override
                public void onError(com.facebook.android.DialogError e){
                    facebookIdListener.onFacebookIdFail(e.toString());
                }

                @Override
                public void onComplete(Bundle values){
                    
                    new Thread(new Runnable() {
                        public void run() {
                            String id = null;
                            String error = null;
                            try {
                                // fb.request("me") is a blocking network call, so it runs on a
                                // new thread. A response without an "id" field lands in the
                                // JSONException branch.
                                id = new JSONObject(fb.request("me")).getString("id");
                            }
                            catch (JSONException ex) {
                                error = ex.toString();
                            } 
                            catch (IOException ex) {
                                error = ex.toString();
                            }
                            // Copied into final locals so the UI-thread Runnable can capture them.
                            final String facebookId = id;
                            final String failure = error;
                            // The listener is called on the UI thread, so its code may touch
                            // views.
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    // failure is null only when the request and the "id" lookup
                                    // both succeeded, so facebookId is set on this branch.
                                    if (failure == null) {
                                        // notify success
                                        facebookIdListener.onFacebookIdSuccess(facebookId);
                                    }
                                    else {
                                        facebookIdListener.onFacebookIdFail(failure);
                                    }
                                }
                            });
                        }
                    }).start();
                    
                }

                @Override

                public void onCancel(){
                    facebookIdListener.onFacebookIdCancel();
                }
            });
        }
    }
    
    /**
     * Queues an unauthenticated GET of FB_GRAPH_API_URL + place id through HttpQueue. Only
     * onFbPlacesResultLoad is ever called here, with the raw response text, and onFinish ignores
     * the result.
     */
    public static void getFbTotalCheckins(Activity a, final String inPlaceId, final OnFbPlacesResultListener listener) {
        
        // just request the places result
        HttpQueue.addLoadTask(new HttpRequest() {
            
            @Override
            public String uri() {
                return FB_GRAPH_API_URL + inPlaceId;
            }
            
            @Override
            protected void onRead(HttpURLConnection c) throws IOException {
                // The body is passed on as raw JSON text, unparsed, for the listener to decode.
                String jsonReturn = ShareUtil.readJsonStream(c.getInputStream());
                if (listener != null) {
                    listener.onFbPlacesResultLoad(jsonReturn);
                }
            }
            
            @Override
            protected void onFinish(boolean success) {
                
            }
        });
    }
    
    /**
     * Reads the stream line by line with the default charset and joins the lines without
     * separators; for JSON this keeps the meaning, because newlines are only whitespace.
     */
    private static String readJsonStream(final InputStream is) throws IOException {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader r = new BufferedReader(isr);
        StringBuilder inputStr = new StringBuilder();
        String line = null;
        while ((line = r.readLine()) != null) {
            inputStr.append(line);
        }
        return inputStr.toString();
    }
    
    /**
     * View id given to the message EditText in the Facebook check-in dialog.
     */
    public final static int CHECK_IN_MESSAGE_FIELD_ID = 111;
    
    
	/**
	 * Asks for the user_checkins permission, and on success opens the message dialog that performs
	 * the check-in. Errors and cancel go to the listener when there is one.
	 */
	public static void checkIntoFbPlaces(final Activity a, final String inPlaceId, final String lat, final String lng, final OnFbPlacesResultListener listener) {

        // make sure app id is set
        final String AUTH_key = Settings.getString("AUTH_facebook_key", null);
        if (TextUtils.isEmpty(AUTH_key)) {
            Toast.makeText(a, "You must specify your application ID when instantiating a Facebook object (AUTH_facebook_key)", Toast.LENGTH_SHORT).show();
        }
        else {
         
            final Facebook fb = new Facebook(AUTH_key);
            // FORCE_DIALOG_AUTH, as in the other Facebook methods, so the in-app authorization
            // dialog is always used.
            fb.authorize(a, new String[] { "user_checkins" }, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {

                @Override
                public void onFacebookError(com.facebook.android.FacebookError e){
                    if (listener != null) {
                        listener.onFbPlacesResultFail(e.toString());
                    }
                }

                @Override
                public void onError(com.facebook.android.DialogError e){
                    if (listener != null) {
                        listener.onFbPlacesResultFail(e.toString());
                    }
                }

                @Override
                public void onComplete(Bundle values){

                    // show the dialog for the user to input the message
                    showFbCheckInDialog(a, fb, inPlaceId, lat, lng, listener);
                    
                }

                @Override

                public void onCancel(){
                    if (listener != null) {
                        listener.onFbPlacesResultCancel();
                    }
                }
            });
        }
    }
	
	/**
	 * Shows a dialog with a full-size text field. The positive button posts a check-in on a new
	 * thread, and the negative button only closes the dialog.
	 */
	private static void showFbCheckInDialog(final Activity a, final Facebook fb, final String placeId, final String lat, final String lng, final OnFbPlacesResultListener listener) {
        
        final EditText message = new EditText(a);
        message.setId(CHECK_IN_MESSAGE_FIELD_ID);
        message.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle("Facebook check in");
        b.setView(message);
        b.setPositiveButton(R.string.check_in, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, final int which) {

                // The POST blocks on the network, so it runs on a new thread, and the listener is
                // called from that thread rather than the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        String jsonReturn = "";
                        try {

                            // Latitude and longitude are put as the strings they were passed as,
                            // not as numbers.
                            JSONObject locObj = new JSONObject();
                            try {
                                locObj.put("latitude", lat);
                                locObj.put("longitude", lng);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Bundle b = new Bundle(); 
                            b.putString("place", placeId); 
                            // The text is read when the request runs, after the button press, so
                            // it is what the user typed.
                            b.putString("message", message.getText().toString());
                            b.putString("tags", "");
                            b.putString("coordinates", locObj.toString());

                            // Posts to me/checkins with the place, the message, empty tags and the
                            // coordinates JSON, and passes the raw response text to the listener.
                            jsonReturn = fb.request("me/checkins", b, "POST");

                            if (listener != null) {
                                listener.onFbPlacesResultLoad(jsonReturn);
                            }
                            
                        } catch (MalformedURLException ex) {
                            if (listener != null) {
                                // Both failure branches report null instead of an error text, so
                                // listeners must accept a null message.
                                listener.onFbPlacesResultFail(null);
                            }
                            ex.printStackTrace();
                        } catch (IOException ex) {
                            if (listener != null) {
                                listener.onFbPlacesResultFail(null);
                            }
                            ex.printStackTrace();
                        }
                    }
                }).start();
                
                
            }
        });
        b.setNegativeButton(android.R.string.cancel, null);

        AlertDialog ad = b.create();
        ad.show();
    }

	/**
	 * Authorizes with user_checkins and then GETs "<placeId>/checkins" inside the onComplete
	 * callback. The raw JSON goes to onFbPlacesResultLoad, and any exception gives
	 * onFbPlacesResultFail(null).
	 */
	public static void getFbFriendsAtPlace(Activity a, final String inPlaceId, final OnFbPlacesResultListener listener) {

        // make sure app id is set
        final String AUTH_key = Settings.getString("AUTH_facebook_key", null);
        if (TextUtils.isEmpty(AUTH_key)) {
            Toast.makeText(a, "You must specify your application ID when instantiating a Facebook object (AUTH_facebook_key)", Toast.LENGTH_SHORT).show();
        }
        else {
         
            final Facebook fb = new Facebook(AUTH_key);
            fb.authorize(a, new String[] { "user_checkins" }, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
                
                @Override
                public void onFacebookError(com.facebook.android.FacebookError e){
                    if (listener != null) {
                        listener.onFbPlacesResultFail(e.toString());
                    }
                }

                @Override
                public void onError(com.facebook.android.DialogError e){
                    if (listener != null) {
                        listener.onFbPlacesResultFail(e.toString());
                    }
                }

                @Override
                public void onComplete(Bundle values){

                    Bundle b = new Bundle();
                    b.putString("place", inPlaceId); // place id
                    
                    try {
                        // Example: a place id of "123" gives the request path "123/checkins".
                        String requestUrl = String.format("%1$s/%2$s", inPlaceId, "checkins");
                        String jsonReturn = fb.request(requestUrl, b);
                        
                        if (listener != null) {
                            listener.onFbPlacesResultLoad(jsonReturn);
                        }
                        
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (listener != null) {
                            listener.onFbPlacesResultFail(null);
                        }
                    }
                }

                @Override

                public void onCancel(){
                    if (listener != null) {
                        listener.onFbPlacesResultCancel();
                    }
                }
            });
        }
    }

    /**
     * Builds a new Foursquare client from the key, secret and redirect URL settings on every call
     * and hands the venue count request to it.
     */
    public static void getFsUsersCount(Activity a, String venue_id, final Foursquare.OnFoursquareIntRequestListener listener) {
        
        String key = Settings.getString("AUTH_foursquare_key");
        String secret = Settings.getString("AUTH_foursquare_secret");
        String redirectUrl = Settings.getString("CONFIG_foursquare_redirect_url");
        Foursquare foursquare = new Foursquare(a, key, secret, redirectUrl);
        foursquare.getFsUsersCount(venue_id, listener);
    }

	/**
	 * Same client setup as getFsUsersCount; the args bundle is passed through to checkIntoPlace
	 * unchanged.
	 */
	public static void checkIntoFsPlace(final Activity a, final Bundle args) {
        
        String key = Settings.getString("AUTH_foursquare_key");
        String secret = Settings.getString("AUTH_foursquare_secret");
        String redirectUrl = Settings.getString("CONFIG_foursquare_redirect_url");
        
        Foursquare foursquare = new Foursquare(a, key, secret, redirectUrl);
        
        foursquare.checkIntoPlace(a, args);
    }
    
    /**
     * Fills a template stored in settings. Two sets of placeholders map to the same four values,
     * and the entity URL and website link placeholders are always removed. Example: "At
     * {EVENT_NAME}: {:name:}" with event "Fest" and name "Band" gives "At Fest: Band".
     */
    public static String buildStringFromSettingsKv(String settingsKey, String name, String identifier, String hashtag) {

        String msg = Settings.getString(settingsKey, "");	
        // A null template yields "" and no replacement is done.
        if (msg == null) {
            msg = "";
        }
        else {
            String eventName = Settings.getString("info_event_name", "");

            msg = replaceTag(msg, "{EVENT_NAME}", eventName);
            msg = replaceTag(msg, "{TITLE}", name);
            msg = replaceTag(msg, "{ORIGINAL_SERIAL}", identifier);
            msg = replaceTag(msg, "{HASHTAG}", hashtag);

            msg = replaceTag(msg, "{:INFO_event_name:}", eventName);
            msg = replaceTag(msg, "{:name:}", name);
            msg = replaceTag(msg, "{:original_serial:}", identifier);
            // The tag spelling {:hastag:} must match the stored templates as it is written.
            msg = replaceTag(msg, "{:hastag:}", hashtag);

            msg = replaceTag(msg, "{:entity_url_http:}", "");
            msg = replaceTag(msg, "{:website_link:}", "");
        }

        return msg;
    }

    /**
     * Replaces every literal occurrence of the tag (no regex). A null or empty value removes the
     * tag, which also keeps a null from reaching String.replace, where it would throw a
     * NullPointerException.
     */
    private static String replaceTag(String text, String tag, String value) {
        if (TextUtils.isEmpty(value)) {
            return text.replace(tag,"");
        }
        else {
            return text.replace(tag, value);
        }

    }
}
