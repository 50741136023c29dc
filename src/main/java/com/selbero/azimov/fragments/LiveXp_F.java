/*
 * Builds a vertical menu of options from resource string arrays and hides the entries whose
 * configured link is empty. Each tap is routed back to handleOption by the row's visible label
 * text, and handleOption picks the screen or website to open. onActivityCreated fills the list
 * first and then sets up the "all the bells" section; both steps rely on the view returned by
 * onCreateView. The messages row carries a count badge tagged with PUSH_COUNT_TV, which
 * updatePushMessageCount looks up by tag after the list is built and again on every resume.
 * Network-backed options check connectivity and otherwise show a toast, and each call to
 * handleOption ends by logging a "List" analytics event.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.About_Activity;
import com.selbero.azimov.FbPlacesFriendsList_Activity;
import com.selbero.azimov.GalleryPreview_Activity;
import com.selbero.azimov.GalleryUpload_Activity;
import com.selbero.azimov.LiveXp_Activity;
import com.selbero.azimov.LocalGallery_Activity;
import com.selbero.azimov.PushMessageList_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.RssFeed_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.WebView_Activity;
import com.selbero.azimov.YoutubeVideoList_Activity;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ViewUtil;

import java.lang.reflect.Field;

public class LiveXp_F extends Azimov_F {
	private static final String TAG = LiveXp_F.class.getSimpleName();

	/**
	 * Tag set on the count TextView of the messages row in makeOptionsListItem;
	 * updatePushMessageCount finds the badge through this tag because the row is built at runtime
	 * and is only present when the messages label is in the item array.
	 */
	private static final String PUSH_COUNT_TV = "PushMessageCount";

	public LiveXp_F() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_livexp, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: initOptionsList must run first because it creates the messages row and
		// its tagged badge, and it refreshes the count as its last step.
		initOptionsList();
		initAllTheBells();
	}

	/**
	 * The section is shown when "CONFIG_enable_all_the_bells" is true, and also when it is unset,
	 * since the default is true. Both the dialog's Start button and the banner call
	 * startAllTheBellsVideo(false, true) on the host, so this fragment must sit inside a
	 * LiveXp_Activity or the cast throws ClassCastException.
	 */
	private void initAllTheBells() {
		View ringABellView = getView().findViewById(R.id.buzz_all_the_bells);

		if (Settings.getBoolean("CONFIG_enable_all_the_bells", true)) {
			ringABellView.setVisibility(View.VISIBLE);

			View infoBtn = getView().findViewById(R.id.btn_all_the_bells_info);
			infoBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Inflated with a null parent because the dialog, not the fragment layout,
					// becomes the owner of this view once setView is called.
					View infoLayout = View.inflate(getActivity(),
							R.layout.all_the_bells_info, null);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setView(infoLayout);
					builder.setCancelable(true);
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.cancel();
								}
							});
					builder.setPositiveButton("Start",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									((LiveXp_Activity) getActivity())
											.startAllTheBellsVideo(false, true);
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			View banner = getView().findViewById(R.id.banner_all_the_bells);
			banner.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((LiveXp_Activity) getActivity()).startAllTheBellsVideo(
							false, true);
				}
			});
		} else {
			ringABellView.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the badge each time the fragment returns to the foreground, so a count that
	 * changed while another screen was on top is shown.
	 */
	@Override
	public void onResume() {
		// refresh the unread push message count
		updatePushMessageCount();

		super.onResume();
	}

	/**
	 * Compares the option case-insensitively against each localized label in turn, and the first
	 * match wins. A label with no matching branch opens nothing but is still logged at the end.
	 * For example, a tap on the livexp_news row while offline shows the
	 * internet_connection_required toast and still records the event.
	 */
	protected void handleOption(String option) {
		Resources res = getActivity().getResources();
		if (option.equalsIgnoreCase(res.getString(R.string.livexp_news))) {
			if (NetworkUtil.isInternetConnected(getActivity())) {
				Intent intent = new Intent(getActivity(),
						RssFeed_Activity.class);
				intent.putExtra(
						"com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE",
						option);
				getActivity().startActivity(intent);
			} else {
				Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
			}
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_view_gallery))) {
			GalleryPreview_Activity.launch(getActivity());
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_post_photo))) {
			if (NetworkUtil.isInternetConnected(getActivity())) {
				Intent intent = new Intent(getActivity(),
						GalleryUpload_Activity.class);
				getActivity().startActivity(intent);
			} else {
				Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
			}
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_website))) {
			if (NetworkUtil.isInternetConnected(getActivity())) {
				// This branch logs the option before opening the site, in addition to the log at
				// the end of the method, so a website tap records two "List" events.
				AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("List",
						option, "", 0);

				Android.openWebsite(getActivity(), Settings.getString("info_website_url"), getString(R.string.open_in_browser_title), true, false);
			} else {
				Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
			}
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_facebook))) {
			if (NetworkUtil.isInternetConnected(getActivity())) {
				Intent intent = new Intent(getActivity(), WebView_Activity.class);
				intent.putExtra("com.selbero.azimov.fragments.WebView_F.EXTRA_URL", Settings.getString("info_facebook_url"));
				getActivity().startActivity(intent);
			} else {
				Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
			}

		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_twitter))) {
			if (NetworkUtil.isInternetConnected(getActivity())) {
				// The two trailing flags come from the twitter_launch_external and
				// twitter_launch_external_prompt resources, while the other openWebsite calls pass
				// true and false in those positions.
				Android.openWebsite(getActivity(), Settings.getString("info_twitter_url"), getString(R.string.open_in_browser_title), getResources().getBoolean(R.bool.twitter_launch_external), getResources().getBoolean(R.bool.twitter_launch_external_prompt));
			} else {
				Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
			}
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_about_app))) {
			Intent intent = new Intent(getActivity(), About_Activity.class);
			getActivity().startActivity(intent);
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_view_fb_friends))) {
			String placeId = Settings.getString("info_facebook_places_event_id");
			// When no place id is configured, nothing opens, but the tap is still tracked below.
			if (placeId != null) {
				showFbFriends(placeId);
			}
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_radio))) {
			// The target class is resolved from its name at runtime through
			// Android.getClassFromString, so the class is not referenced at compile time.
			Intent intent = new Intent(getActivity(),
					Android.getClassFromString("com.slacker.gui.SlackerRadioAndroidPlugin"));
			getActivity().startActivity(intent);
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_banner_ad))) {
			Intent intent = new Intent(getActivity(), WebView_Activity.class);
			intent.putExtra("com.selbero.azimov.fragments.WebView_F.EXTRA_URL", Settings.getString("info_social_banner_url"));
			getActivity().startActivity(intent);
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_store))) {
			Android.openWebsite(getActivity(), getString(R.string.livexp_store_url), getString(R.string.open_in_browser_title), true, false);
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_festival_faq))) {
			Android.openWebsite(getActivity(), getString(R.string.livexp_festival_faq_url), getString(R.string.open_in_browser_title), true, false);
		} else if (option
				.equalsIgnoreCase(res.getString(R.string.livexp_tweets))) {
			Android.openWebsite(getActivity(), getString(R.string.livexp_tweets_url), getString(R.string.open_in_browser_title), getResources().getBoolean(R.bool.twitter_launch_external), getResources().getBoolean(R.bool.twitter_launch_external_prompt));
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_youtube))) {
			if (NetworkUtil.isInternetConnected(getActivity())) {
				// Anything that isn't a youtube.com link is used as a
				// youtube search query
				if (Settings.getString("INFO_youtube_url").contains(
						"youtube.com")) {

					Android.youtubeIntent(getActivity(), Settings.getString("INFO_youtube_url"), getString(R.string.livexp_youtube));
					
				} else {
					// For a setting such as "live set", the list screen receives the feed URL from
					// buildYoutubeSearchUrl under the KEY_URL extra.
					Intent intent = new Intent(getActivity(),
							YoutubeVideoList_Activity.class);
					intent.putExtra(
							"com.selbero.azimov.model.Constants.KEY_URL",
							buildYoutubeSearchUrl());
					startActivity(intent);
				}

			} else {
				Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (option
				.equalsIgnoreCase(res
						.getString(R.string.livexp_local_gallery))) {
			Intent intent = new Intent(getActivity(), LocalGallery_Activity.class);
			startActivity(intent);
		} else if (option
				.equalsIgnoreCase(res.getString(R.string.livexp_website_additional1))) {
			if (NetworkUtil.isInternetConnected(getActivity())) {
				Android.openWebsite(getActivity(), Settings.getString("INFO_website_url_additional"), getString(R.string.open_in_browser_title), true, false);
			} else {
				Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
			}
		} else if (option.equalsIgnoreCase(res
				.getString(R.string.livexp_website_additional2))) {
			if (NetworkUtil.isInternetConnected(getActivity())) {
				Android.openWebsite(getActivity(), Settings.getString("INFO_website_url_additional2"), getString(R.string.open_in_browser_title), true, false);
			} else {
				Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
			}
		} else if (option.equalsIgnoreCase(res.getString(R.string.livexp_messages))) {
			Intent intent = new Intent(getActivity(), PushMessageList_Activity.class);
			startActivity(intent);
		}
		// Runs after every branch, matched or not, so analytics sees each tapped label even when
		// no screen opened.
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("List",
				option, "", 0);
	}

	/**
	 * The setting is URL-encoded before it is appended. For example, "live set" gives
	 * "...videos?q=live%20set&v=2&alt=jsonc".
	 */
	private String buildYoutubeSearchUrl() {
		// Reads INFO_youtube_url; handleOption only reaches this method when that value does not
		// contain "youtube.com".
		StringBuilder url = new StringBuilder();
		url.append("http://gdata.youtube.com/feeds/mobile/videos?q=");
		url.append(Uri.encode(Settings.getString("INFO_youtube_url")));
		url.append("&v=2&alt=jsonc");
		return url.toString();
	}

	private void showFbFriends(String placeId) {
		// The place id and the configured event name travel as the "keyFbPlaceId" and
		// "keyFbPlaceName" extras.
		Intent intent = new Intent(getActivity(), FbPlacesFriendsList_Activity.class);
		intent.putExtra("keyFbPlaceId", placeId);
		intent.putExtra("keyFbPlaceName", Settings.getString("info_event_name"));

		getActivity().startActivity(intent);
	}

	private void initOptionsList() {

		// Shared by all rows. It reads the label from the row's live_name view and passes it to
		// handleOption, so the displayed text is also the command key, and a row only works if its
		// label equals one of the R.string values handleOption checks.
		View.OnClickListener listItemOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView labelTV = (TextView) v.findViewById(R.id.live_name);
				if (labelTV != null) {
					String val = labelTV.getText().toString();

					handleOption(val);

				}
			}
		};

		LinearLayout listContainer = (LinearLayout) getView().findViewById(R.id.optionsList);

		// setup the ad banner
		if (getResources().getBoolean(R.bool.livexp_banner_ad)) {
			// Inflated with a null parent and then appended as the first child. Its click goes
			// through the same handleOption path, using the livexp_banner_ad label.
			View view_ad = getActivity().getLayoutInflater().inflate(R.layout.live_row_header_ad, null);

			// setup the image on the banner
			ImageView ad = (ImageView) view_ad.findViewById(R.id.live_header);
			ad.setImageResource(R.drawable.livexp_header_ad);

			// initialize the onclick listener
			view_ad.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					handleOption(getString(R.string.livexp_banner_ad));
				}
			});

			listContainer.addView(view_ad);
		}

		// The labels and icon names are parallel arrays matched by index; the icon array may be
		// shorter, which the length check below handles.
		String[] itemLabels = getActivity().getResources().getStringArray(R.array.livexp_item_labels);
		String[] itemIconResNames = getActivity().getResources().getStringArray(R.array.livexp_item_icons);
		// The drawable resource class, used to look up an icon id by its field name through
		// reflection.
		Class<?> res = R.drawable.class;

		boolean fb_places_enabled = getResources().getBoolean(R.bool.fb_places_enabled);
		String placeId = Settings.getString("info_facebook_places_event_id");

		// Only show the Twitter, etc. if we have links to these
		String website_url = Settings.getString("info_website_url");
		String livexp_website_additional1 = Settings.getString("INFO_website_url_additional");
		String livexp_website_additional2 = Settings.getString("INFO_website_url_additional2");
		String facebook_url = Settings.getString("info_facebook_url");
		String twitter_url = Settings.getString("info_twitter_url");
		String news_url = Settings.getString("INFO_news_rss_url");
		String youtube_url = Settings.getString("INFO_youtube_url");

		for (int i = 0; i < itemLabels.length; i++) {
			// Only show places if defined
			String label = itemLabels[i];
			// Facebook at event
			if ((!fb_places_enabled || placeId == null) && (label.equalsIgnoreCase(getString(R.string.view_friends_here)) || label.equalsIgnoreCase(getString(R.string.check_in_to_facebook_places)))) {
				continue;
			}
			// Website
			else if (TextUtils.isEmpty(website_url) && label.equalsIgnoreCase(getString(R.string.livexp_website))) {
				continue;
			}
			// Website Additional 1
			else if (TextUtils.isEmpty(livexp_website_additional1) && label.equalsIgnoreCase(getString(R.string.livexp_website_additional1))) {
				continue;
			}
			// Website Additional 2
			else if (TextUtils.isEmpty(livexp_website_additional2) && label.equalsIgnoreCase(getString(R.string.livexp_website_additional2))) {
				continue;
			}
			// FB
			else if (TextUtils.isEmpty(facebook_url) && label.equalsIgnoreCase(getString(R.string.livexp_facebook))) {
				continue;
			}
			// Twitter
			else if (TextUtils.isEmpty(twitter_url) && label.equalsIgnoreCase(getString(R.string.livexp_twitter))) {
				continue;
			}
			// News
			else if (TextUtils.isEmpty(news_url) && label.equalsIgnoreCase(getString(R.string.livexp_news))) {
				continue;
			}
			// Youtube
			else if (TextUtils.isEmpty(youtube_url) && label.equalsIgnoreCase(getString(R.string.livexp_youtube))) {
				continue;
			}

			// Stays 0 when the icon name is missing or no such drawable field exists, because the
			// exception is caught. For example, a name like "news_icon" resolves to the int in
			// R.drawable.news_icon. setBackgroundResource(0) then removes the background.
			int iconRes = 0;
			if (itemIconResNames.length > i) {
				try {
					Field field = res.getField(itemIconResNames[i]);
					iconRes = field.getInt(null);
				} catch (Exception e) {
				}
			}

			View item = makeOptionsListItem(itemLabels[i], iconRes);
			item.setOnClickListener(listItemOnClickListener);
			listContainer.addView(item);
			// A separator follows every row, including the last one.
			listContainer.addView(ViewUtil.makeListSeparatorItem(getActivity()));
		}
		// refresh the unread push message count
		updatePushMessageCount();
	}

	/**
	 * Does nothing if the messages row was never created, because the tag lookup then returns
	 * null. Otherwise it opens storage, reads the unread count and closes storage again. With 3
	 * messages the badge shows "3"; with 0 or fewer it is hidden.
	 */
	protected void updatePushMessageCount() {
		TextView tv = (TextView) getView().findViewWithTag(PUSH_COUNT_TV);
		if (null != tv) {
			PersistentStorage storage = new PersistentStorage();
			storage.open(getActivity());
			int numMessages = storage.pushMessageCount(false);

			if (numMessages > 0) {
				tv.setText(String.valueOf(numMessages));
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			storage.close();
		}

	}

	/**
	 * Unlike handleOption, this uses a case-sensitive equals, so only the exact messages string
	 * gets the notification layout and the tagged count badge. The icon is applied as the
	 * background, not as the image content.
	 */
	private View makeOptionsListItem(String label, int iconResId) {
		// Build a quick list item to display live data
		View v;

		// special for unread push count
		if (label.equals(getString(R.string.livexp_messages))) {
			v = getActivity().getLayoutInflater().inflate(R.layout.row_livexp_notification, null);
			TextView tv = (TextView) v.findViewById(R.id.count);
			tv.setTag(PUSH_COUNT_TV);
		} else {
			v = getActivity().getLayoutInflater().inflate(R.layout.live_row, null);
		}
		// Label
		TextView labelTV = (TextView) v.findViewById(R.id.live_name);
		labelTV.setText(label);

		// Icon
		ImageView iconImage = (ImageView) v.findViewById(R.id.live_thumbnail);
		iconImage.setBackgroundResource(iconResId);

		return v;
	}

}
