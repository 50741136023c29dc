/*
 * Builds the app's about screen: a logo image, a grid of action buttons built from resource
 * arrays, an info text, and a "powered by" image that opens a website. onActivityCreated wires
 * everything up. It creates the shared button listener and layout params before calling
 * initButtons, because every button built there uses both. Each button's action is chosen by
 * comparing its label with string resources, so entries in the label array must equal those
 * strings exactly. If building the info text throws a NullPointerException, the host activity is
 * finished.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.ShareUtil;

import java.util.UUID;

public class About_F extends Azimov_F {

	private LinearLayout.LayoutParams mButtonLayoutParams;
	private View.OnClickListener mButtonOnClickListener;
	/**
	 * Counts taps on the logo; only the tap that brings it to exactly 3 resets the stored check
	 * time, and later taps do nothing.
	 */
	private int pictureClick = 0;
	
	@Override
	public void analyticsTrack(){
		super.analyticsTrack();
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("About This App");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ImageView info_image = (ImageView) getView().findViewById(R.id.info_image);

		// The logo bitmap comes from Settings under a fixed key rather than from a drawable
		// resource.
		Bitmap image = Settings.getBitmap("info_res_info_logo");

		info_image.setImageBitmap(image);
		info_image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
						pictureClick++;
						
						if(pictureClick == 3)
						{
							// Reset pref to re-check update
							SharedPreferences prefs = getActivity().getSharedPreferences("dbPrefs", 0);
							SharedPreferences.Editor edit = prefs.edit();
						    edit.putLong("lastCheckUpdate", 0L);
						    edit.commit();
						}
						
			}
			
		});
		
		// One listener serves every button and picks the action by matching the button's text; a
		// label that matches none of the four strings does nothing.
		mButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Button btn = (Button) view;
				Resources res = getResources();
				String label = btn.getText().toString();

				if (label.equals(res.getString(R.string.rate_this_app))) {
					rate();
				} else if (label.equals(res.getString(R.string.visit_website))) {
					visit_website();
				} else if (label.equals(res.getString(R.string.tell_a_friend))) {
					tell_a_friend();
				} else if (label.equals(res.getString(R.string.send_feedback))) {
					// The feedback email takes its recipient, subject and body from Settings, with
					// an empty final argument.
					Android.email(getActivity(), new String[]{ Settings.getString("info_info_feedback_email") }, Settings.getString("info_info_feedback_subject"), Settings.getString("info_info_feedback_body"), "");
				}
				
			}
		};
		
		// Weight 1 on each button splits a row's width equally between its two buttons.
		mButtonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mButtonLayoutParams.weight = 1.0F;
		
		// Must run after mButtonOnClickListener and mButtonLayoutParams are set, because each new
		// button is given both.
		initButtons();
		
		TextView info_text = (TextView) getView().findViewById(R.id.info_text);

		try
		{
			String text = "";
			
			// The device number is added only when the info_show_uuid resource flag is true;
			// otherwise the extra text stays empty.
			if (getResources().getBoolean(R.bool.info_show_uuid)) {
				
				// Android.deviceUniqueId must return a string in UUID format for fromString to
				// parse.
				UUID uuid = UUID.fromString(Android.deviceUniqueId(getActivity()));
				// Only the high 64 bits are used, made positive with abs and shown as a decimal
				// number.
				long key = Math.abs(uuid.getMostSignificantBits());
				
				text += "\n\n";
				text += getString(R.string.x_uuid, String.valueOf(key));
			}
			
			String info_text_from_db = Settings.getString("info_info_text");
			
			// If Settings has no info text, only the device number part (possibly empty) is shown;
			// otherwise that part is appended after two newlines.
			if (info_text_from_db == null) {
				info_text_from_db = text;
			} else {
				info_text_from_db += text;
			}
			
			info_text.setText(info_text_from_db);
		}
		catch(NullPointerException ex)
		{
			// Leaving here skips the listener on the "powered by" image below.
			getActivity().finish();
			return;
		}		
		
		ImageView xomo = (ImageView) getView().findViewById(R.id.powered_by_image);
		xomo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("About This App", "Visit Xomo", "", 0);
				
				// Opens in the external browser
				Android.browserIntent(getActivity(),
							getString(R.string.xomo_website), getString(R.string.visit_website)+"...");

			}
		});
	}
	
	/**
	 * Builds one row for every two labels; labels and icons are paired by index, so the icon array
	 * needs at least as many entries as the label array.
	 */
	private void initButtons() {
		LinearLayout container = (LinearLayout) getView().findViewById(R.id.top_info_buttons);
		String[] button_labels = getResources().getStringArray(R.array.infopage_buttons);
		String[] button_icons = getResources().getStringArray(R.array.infopage_button_icons);
		
		int numButtons = button_labels.length;
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout row = null;
		
		// Two buttons per row
		for (int i = 0; i < numButtons; i++) {
			// A new row starts at each even index, so five labels give three rows, and the last
			// row holds one button.
			if (i % 2 == 0) {
				row = new LinearLayout(getActivity());
				row.setLayoutParams(param);
				container.addView(row);
			}
			
			// Always true, because row is created at index 0 before any button is added.
			if (row != null) {
				Button btn = new Button(getActivity());
				btn.setText(button_labels[i]);
				btn.setOnClickListener(mButtonOnClickListener);
				btn.setLayoutParams(mButtonLayoutParams);
				
				// getIdentifier returns 0 when no drawable has that name, and passing 0 below
				// leaves the button without a left icon.
				int iconRes = getResources().getIdentifier(button_icons[i], "drawable", getActivity().getPackageName());
				
				btn.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
				row.addView(btn);
			}
		}
	}
	
	private void visit_website() {
		String websiteUrl = Settings.getString("info_website_url");
		Android.browserIntent(getActivity(), websiteUrl, getString(R.string.visit_website)+"...");
	}

	private void rate() {
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("DetailApp", "Rate this App", "", 0);
		
		Android.playStore(getActivity(), getString(R.string.rate_this_app)+"...");
	}

	/**
	 * Shows a dialog of the share channels that ShareUtil reports as available; when the list is
	 * empty, no dialog appears.
	 */
	private void tell_a_friend() {
		final String [] share_items = ShareUtil.getShareItems(getActivity());
        // Check that we have at least one share item configured
        if (share_items.length > 0) {
        
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Share);
            
	    	
	    	final DialogInterface.OnClickListener share_listener = new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int item) {
	    			// The dialog passes the position of the tapped entry, and that entry is
	    			// compared with the localized channel names to choose the action.
	    			String item_selected = share_items[item];
	    			
	    			// Facebook share
	    			if(item_selected.equals(getString(R.string.Facebook)))
	    			{
		    			ShareUtil.shareAppViaFacebook(getActivity());
	    			}
	    			// Twitter share
	    			else if(item_selected.equals(getString(R.string.Twitter)))
	    			{
		    			String message = Settings.getString("info_info_tellafriend_subject", "");
		    			ShareUtil.shareViaTwitter(getActivity(), message);
	    			}
	    			// Email share
	    			else if(item_selected.equals(getString(R.string.email)))
	    			{
	    				Android.email(getActivity(), null, Settings.getString("info_info_tellafriend_subject", ""), Settings.getString("info_info_tellafriend_body", ""), getString(R.string.tell_a_friend)+"...");
	    			}
	    			// SMS share
	    			else if(item_selected.equals(getString(R.string.Sms)))
	    			{
		    			String message = Settings.getString("info_info_tellafriend_subject", "");
		    			// A null recipient hands the message to Android.sendSms without a set
		    			// number.
		    			Android.sendSms(getActivity(), null, message);
	    			}
	    			
	    			// Analytics track
					AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("About This App", "Tell a Friend", item_selected, 0);
	    		}
	    		
	    	};
	    	
	        builder.setItems(share_items, share_listener);
	        AlertDialog share_popup = builder.create();
	        share_popup.show();
        }
	}
}
