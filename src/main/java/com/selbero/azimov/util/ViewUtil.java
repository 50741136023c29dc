/*
 * Builds list rows, headers, separators and expandable text views by inflating a layout and
 * filling its title, thumbnail and click handler. Most overloads only resolve string resources or
 * fill defaults before delegating to the fullest variant. The favourite helpers tie app settings
 * to a button: isFavoriteSelected decides whether favourites apply to an object type, attaches a
 * toggle listener, and returns the stored state or null. configureFavButtonUI turns that null into
 * hiding the button and its separator.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.WebView_Activity;
import com.selbero.azimov.fragments.AzimovDialog_F;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Favorites;
import com.selbero.azimov.model.favorites.ModelFavorites;

public class ViewUtil {
	public static View makeRow1LineItemSimple(Context ctx, String title, OnClickListener ocl) {
		View v = View.inflate(ctx, R.layout.row_1line_simple, null);
		v.setBackgroundResource(R.color.white);
		
		TextView tv = (TextView) v.findViewById(R.id.title);
		// The listener goes on the title text, whereas the other row builders attach it to the
		// whole row.
		tv.setOnClickListener(ocl);
		tv.setText(title);
		return v;		
	}

	public static View makeRow1LineItem(Context ctx, String url, String label, int eventId, OnClickListener ocl) {
		// A default image id of 0 is passed on unchanged to ImageUtil.populateImageView.
		return makeRow1LineItem(ctx, url, 0, label, eventId, ocl);
	}

	public static View makeRow1LineItem(Context ctx, String url, int defaultImageResId, String label, int eventId, OnClickListener ocl) {
		return makeRow1LineItem(ctx, url, defaultImageResId, label, eventId, ocl, R.layout.row_1line);
	}

	public static View makeRow1LineItem(Context ctx, String url, int defaultImageResId, String label, int eventId, OnClickListener ocl, int layoutResId) {
		final LayoutInflater vi = LayoutInflater.from(ctx);
		View v = vi.inflate(layoutResId, null, false);
		// The event id is kept as the row's tag, so one shared click listener can tell rows apart
		// through getTag.
		v.setTag(Integer.valueOf(eventId));
		if (ocl != null) {
			v.setOnClickListener(ocl);
		}
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(label);
		ImageView iv = (ImageView) v.findViewById(R.id.thumbnail);
		iv.setVisibility(View.VISIBLE);
		ImageUtil.populateImageView(iv, url, defaultImageResId);
		return v;
	}

	public static View makeContextActionItem(LayoutInflater vi, int iconResId, int labelId, OnClickListener ocl) {
		return makeContextActionItem(vi, iconResId, labelId, ocl, true);
	}

	public static View makeContextActionItem(LayoutInflater vi, int iconResId, int labelId, OnClickListener ocl, boolean visibleIcon) {
		final Context context = vi.getContext();
		return makeContextActionItem(vi, iconResId, context.getString(labelId), ocl, visibleIcon);
	}

	public static View makeContextActionItem(LayoutInflater vi, int iconResId, String label, OnClickListener ocl, boolean visibleIcon) {
		return makeContextActionItem(vi, R.layout.row_1line, iconResId, label, ocl, visibleIcon);
	}

	public static View makeContextActionItem(LayoutInflater vi, int row_1lineResId, int iconResId, String label, OnClickListener ocl, boolean visibleIcon) {
		View v = vi.inflate(row_1lineResId, null, false);
		TextView tv = (TextView) v.findViewById(R.id.title);
		ImageView iv = (ImageView) v.findViewById(R.id.thumbnail);
		if (visibleIcon) {
			iv.setImageResource(iconResId);
			iv.setVisibility(View.VISIBLE);
		} else {
			// With no icon the thumbnail is removed from the layout, and the title's left padding
			// becomes the thumbnail's left padding plus Android.pixelToDp(context, 5).
			iv.setVisibility(View.GONE);
			tv.setPadding(iv.getPaddingLeft() + Android.pixelToDp(vi.getContext(), 5), tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
		}
		tv.setText(label);
		if (ocl != null) {
			v.setOnClickListener(ocl);
		}
		return v;
	}
	
	public static View makeContextActionItem2Lines(LayoutInflater vi, int iconResId, int labelId, int detailId, OnClickListener ocl) {
		String details = null;
		// Only a positive detail id is looked up; 0 or less leaves details null, which hides the
		// subtitle in the row built below.
		if (detailId > 0) {
			details = vi.getContext().getResources().getString(detailId);
		}
		return makeContextActionItem2Lines(vi, iconResId, vi.getContext().getResources().getString(labelId), details, ocl);
	}
	
	public static View makeContextActionItem2Lines(LayoutInflater vi, int iconResId, int labelId, String details, OnClickListener ocl) {
		return makeContextActionItem2Lines(vi, iconResId, vi.getContext().getResources().getString(labelId), details, ocl);
	}
	
	public static View makeContextActionItem2Lines(LayoutInflater vi, int iconResId, String label, String details, OnClickListener ocl) {
		final View v = vi.inflate(R.layout.row_3lines, null, false);
		TextView tvTitle = (TextView) v.findViewById(R.id.title);
		tvTitle.setText(label);
		TextView tvDetails = (TextView) v.findViewById(R.id.subtitle);
		// A null detail string collapses the subtitle with GONE, so the row shows only the title;
		// an empty string still keeps the subtitle visible.
		if (details == null) {
			tvDetails.setVisibility(View.GONE);
		} else {
			tvDetails.setVisibility(View.VISIBLE);
			tvDetails.setText(details);
		}
		final ImageView iv = (ImageView) v.findViewById(R.id.thumbnail);
		iv.setImageResource(iconResId);
		iv.setVisibility(View.VISIBLE);
		if (ocl != null) {
			v.setOnClickListener(ocl);
		}
		return v;
	}
	
	public static View makeListHeaderItem(Context ctx, String title, String textColor, String backgroundColor) {
		final LayoutInflater vi = LayoutInflater.from(ctx);
		final View v = vi.inflate(R.layout.listitem_header, null, false);
		final TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(title);
		// Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
		// IllegalArgumentException otherwise; the error is logged and the layout's own colour
		// stays.
		if (textColor != null) {
			try {
				tv.setTextColor(Color.parseColor(textColor));
			} catch (IllegalArgumentException e) {
				Logger.e("ViewUtil.makeListHeaderItem().textColor", textColor);
			}
		}
		if (backgroundColor != null) {
			try {
				tv.setBackgroundColor(Color.parseColor(backgroundColor));
			} catch (IllegalArgumentException e) {
				Logger.e("ViewUtil.makeListHeaderItem().backgroundColor", backgroundColor);
			}			
		}
		return v;
	}

	public static View makeListHeaderItem(Context ctx, int titleId) {
		return makeListHeaderItem(ctx, ctx.getString(titleId), null, null);
	}

	public static View makeListHeaderItem(Context ctx, int titleId, String textColor, String backgroundColor) {
		return makeListHeaderItem(ctx, ctx.getString(titleId), textColor, backgroundColor);
	}
	
	public static View makeListHeaderItem(Context ctx, String title) {
		return makeListHeaderItem(ctx, title, null, null);
	}

	public static View makeListLabelItem(Context ctx, int titleResId, int colorRes, int fontSizeSp) {
		TextView tv = new TextView(ctx);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(layoutParams);
		tv.setText(titleResId);
		// colorRes is passed to setTextColor as the colour value itself, and the size is given in
		// scaled pixels, so it follows the user's font-size setting.
		tv.setTextColor(colorRes);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
		return tv;
	}
	
	/**
	 * Make a view with the value of the bitmap inside.
	 */
	public static View makeListPictureItem(Context context, Bitmap bitmap) {
		final LayoutInflater vi = LayoutInflater.from(context);
		final View v = vi.inflate(R.layout.listitem_picture, null, false);
		final ImageView iv = (ImageView) v.findViewById(R.id.picture);
		iv.setImageBitmap(bitmap);
		return v;
	}
	
	/**
	 * Build a view that will expand and contract the given text depending on its size.
	 * If the text is not longer than the given number of characters then it will be fully shown, if not then it will be truncated plus a button.
	 */
	public static View makeExpandableTextView(Context context, final String text, final int numChars) {
		final LayoutInflater vi = LayoutInflater.from(context);
		final View v = vi.inflate(R.layout.expandable_text, null, false);
		final View button = v.findViewById(R.id.expandBtn);
		final TextView text1 = (TextView) v.findViewById(R.id.title);
		text1.setVisibility(View.VISIBLE);
		
		// The button's tag holds the state. False means the text is truncated and the next click
		// shows it all with a show-less label and up arrow. True means it is full and the next
		// click truncates it again.
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				TextView showMore = (TextView) button.findViewById(R.id.label);
				ImageView showMoreArror = (ImageView) button.findViewById(R.id.image);
				
				// The tag is set before the listener is attached, so this Boolean unboxing always
				// finds a value.
				boolean isContracted = (Boolean)view.getTag();
				if (isContracted) {
					view.setTag(false);
					text1.setText(text.substring(0, numChars) + "...");
					button.setVisibility(View.VISIBLE);
					showMore.setText(R.string.show_more);
					showMoreArror.setImageResource(R.drawable.showall_downarrow);
				} else {
					view.setTag(true);
					text1.setText(text);
					showMore.setText(R.string.show_less);
					showMoreArror.setImageResource(R.drawable.showall_uparrow);					
				}
				
			}
		};
		
		// With numChars 100, a 150-character text shows its first 100 characters plus ... and a
		// visible button; a text of exactly 100 characters is shown whole with the button hidden.
		if (text.length() > numChars) {
			button.setTag(false);
			text1.setText(text.substring(0, numChars) + "...");
			button.setVisibility(View.VISIBLE);
			
		} else {
			button.setTag(true);
			text1.setText(text);
			button.setVisibility(View.GONE);
		}

		
		button.setOnClickListener(clickListener);
		return v;
	}
	
	public static View makeListSeparatorItem(Context ctx) {
		// The default separator uses the divider_line colour with 4 dp above and below.
		return makeListSeparatorItemWithPadding(ctx, 4);
	}
	
	public static View makeListSeparatorItemNoPadding(Context ctx) {
		return makeListSeparatorItemWithPadding(ctx, 0);
	}
	
	public static View makeListSeparatorItemWithPadding(Context ctx, final int vPadding) {
		final Resources resources = ctx.getResources();
		return makeListSeparatorItemWithColorAndPadding(ctx, resources.getColor(R.color.divider_line), vPadding);
	}

	public static View makeListSeparatorItemWithColorAndPadding(Context ctx, final int color, final int vPadding) {
		return makeListSeparatorItem(ctx, color, vPadding);
	}
	
	public static View makeListSeparatorItem(Context ctx, final int color, final int vPadding) {
		final LayoutInflater vi = LayoutInflater.from(ctx);
		final View v = vi.inflate(R.layout.listitem_separator, null, false);
		final View separator = v.findViewById(R.id.separator);
		separator.setBackgroundColor(color);
		// vPadding is in dp and converted with Android.dpToPixel; the same value pads top and
		// bottom, while the sides stay 0.
		separator.setPadding(0, Android.dpToPixel(ctx, vPadding), 0, Android.dpToPixel(ctx, vPadding));
		return v;
	}
	
	public static View makeHeaderItem(final Context ctx) {
		final LayoutInflater vi = LayoutInflater.from(ctx);
		return vi.inflate(R.layout.details_header, null, false);
	}
	
	public static View makeEmptyListViewItem(final Context ctx, final int height) {
		final View v = new View(ctx);
		final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, height);
		v.setLayoutParams(layoutParams);
		return v;
	}
	
	public static void linkTextViewToWebView(final Context context, TextView tv, final String url, final int res) {
		// When DataUtil.isStringEmpty reports the url empty, the text view is hidden. Otherwise
		// the label from res is underlined through an HTML u tag. A click then opens
		// WebView_Activity with the url under the WebView_F extra key.
		if (!DataUtil.isStringEmpty(url)) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(Html.fromHtml("<u>" + context.getString(res) + "</u>"));
			tv.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View view) {
					final Intent i = new Intent(context, WebView_Activity.class);
					i.putExtra("com.selbero.azimov.fragments.WebView_F.EXTRA_URL", url);
					context.startActivity(i);
				}
			});
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Configure the favorites button UI (active/inactive, hidden or visible) according to ${isFavoriteSelected}
	 */
	public static void configureFavButtonUI(View favorite, View favoriteSeparator, Boolean favoriteSelected) {
		// A null favourite view is ignored. A null state hides the button and its separator. True
		// or false shows the button and sets its selected look. The separator is shown unless
		// CONFIG_enable_favorite_separator is false.
		if (favorite != null) {
			if (favoriteSelected == null) {
				favorite.setVisibility(View.GONE);
				if (favoriteSeparator !=null) {
					favoriteSeparator.setVisibility(View.GONE);
				}
			} else {
				favorite.setVisibility(View.VISIBLE);
				if (favoriteSeparator !=null) {
					if (Settings.getBoolean("CONFIG_enable_favorite_separator", true)) {
						favoriteSeparator.setVisibility(View.VISIBLE);
					} else {
						favoriteSeparator.setVisibility(View.GONE);
					}
				}
				favorite.setSelected(favoriteSelected);
			}
		}
	}

	public static void configureFavButton(View v, DataObject dataObject, FragmentActivity context) {
		configureFavButton(v, dataObject, context, null);
	}

	public static void configureFavButton(View v, DataObject dataObject, FragmentActivity context, final OnClickListener ocl) {
		final ImageButton favorite = (ImageButton)v.findViewById(R.id.favorite);
		final View favoriteSeparator = v.findViewById(R.id.favorite_separator);

		// isFavoriteSelected must run first, since it attaches the click listener and yields the
		// null that hides the button.
		final Boolean isFavoriteSelected = isFavoriteSelected(favorite, dataObject.getType(), dataObject.serial(), context, ocl);
		configureFavButtonUI(favorite, favoriteSeparator, isFavoriteSelected);
	}
	
	public static Boolean isFavoriteSelected(View favorite, final String objectType, final int objectSerial, final FragmentActivity context, final OnClickListener ocl) {
		boolean return_value;
		boolean enableFavorites = true;
		// return_value true means favourites are off for this object, either through the global
		// switch or the per-type switch for event, event_type or venue. Every switch defaults to
		// on, and other types follow only the global one.
		if (!Settings.getBoolean("CONFIG_enable_favorites", enableFavorites)) {
			return_value = true;
		} else if (objectType.equals("event") && !Settings.getBoolean("CONFIG_enable_events_favorites", enableFavorites)) {
			return_value = true;
		} else if (objectType.equals("event_type") && !Settings.getBoolean("CONFIG_enable_index_favorites", enableFavorites)) {
			return_value = true;
		} else if (objectType.equals("venue") && !Settings.getBoolean("CONFIG_enable_venues_favorites", enableFavorites)) {
			return_value = true;
		} else {
			return_value = false;
		}
		if (return_value) {	
			return null;
		} else {
			Android.touchDelegate(favorite, 50);
			favorite.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(final View v) {
					// For events whose top_filter_ref is 1, a setting chosen by isParalympic
					// decides whether favouriting is allowed; when it is off, a dialog is shown
					// and the favourite stays unchanged.
					if (objectType.equals("event")) {
						final Event ev = new Event(objectSerial);
						final int topFilterRef = ev.top_filter_ref();
						final boolean isParalympic = ev.isParalympic();
						boolean enablePartnerEvents;
						if (isParalympic) {
							enablePartnerEvents = Settings.getBoolean("CONFIG_enable_favourites_sport", false);
						} else {
							enablePartnerEvents = Settings.getBoolean("CONFIG_enable_favourites_paralympics", false);
						}
						if (!enablePartnerEvents && topFilterRef == 1) {
							String title = "Sports schedule";
							String message;
							if (isParalympic) {
								message = "Sports schedule timings will be finalised in July: please set your favourites then.";
							} else {
								message = "Sports schedule timings will be finalised in July: please set your favourites then.";
							}
							DialogFragment newFragment = AzimovDialog_F.newInstance(title, message);
							newFragment.show(context.getSupportFragmentManager(), "dialog");
							return;
						}
					}
					DataObject dataObject = null;
					// The object is looked up again from its type and serial on each click instead
					// of reusing the one the button was configured with.
					dataObject = DataObject.getObject(objectType, objectSerial);

					// invertFavorite returns the new state. It drives the button's selected look,
					// the caller's listener and, for a newly set favourite, an analytics event.
					// For events a newly set favourite also triggers Favorites.askForSync.
					boolean  newState= dataObject.invertFavorite(context);
					v.setSelected(newState);
					
					if (ocl != null) {
						ocl.onClick(v);
					}
					if (newState == true) {
						AnalyticsUtils.getInstance(context).trackEvent("Favorites", "Set "+dataObject.getClass().getSimpleName()+" Favorite", dataObject.name(), 0);
						if (objectType.equals("event")) {
							Favorites.askForSync(context);
						}
					}
				}
			});
			// The stored favourite state at configuration time becomes the initial selected look
			// set by configureFavButtonUI.
			return ModelFavorites.isFavorite(context, objectType, objectSerial);
		}
	}
}
