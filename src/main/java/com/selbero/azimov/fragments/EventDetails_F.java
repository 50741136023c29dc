/*
 * Shows the detail screen for either a single event or an index entry, chosen by which serial key
 * the fragment arguments hold. onActivityCreated resolves the model objects (mEvent, mIndex,
 * mEventObj, mVenue) and then runs a fixed sequence of init methods that fill the header,
 * schedule, actions, sharing, check-ins, sponsors, description, sub-events, participants,
 * categories, notes and products into the inflated layout; most sections stay hidden unless there
 * is something to show. onResume and onPause pair up the venue row, the header bitmaps and the
 * location listener, and onPause also saves the notes. Images and the check-in count arrive
 * through loader callbacks, which move view updates onto the UI thread with runOnUiThread or
 * mHandler. Row clicks carry an Integer serial in the view tag and are forwarded to the host
 * activity, which must implement the five selection listener interfaces.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.FbPlacesFriendsList_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnEventCategorySelectedListener;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnEventTypeCategorySelectedListener;
import com.selbero.azimov.interfaces.OnFbPlacesResultListener;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.location.AzimovLocationManager.OnLocationChangedListener;
import com.selbero.azimov.model.Art;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.IndexCategory;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.favorites.NoteFavorites;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.FileCache.Listener;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.ShareUtil.ShareItem;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that shows the details of an event or an index.
 */
public class EventDetails_F extends Azimov_F implements OnLocationChangedListener {

	/**
	 * Message code that getTotalCheckins posts to mHandler once the Facebook check-in count has
	 * arrived; handleMessage then redraws the count through updateTotalCheckins.
	 */
	private static final int MSG_UPDATE_COUNT = 1;
	/**
	 * Character limit for the collapsed description: a longer plain-text description shows its
	 * first 120 characters plus "..." and an expand toggle.
	 */
	private static final int MAX_DESCR_LENGTH = 120;

	/**
	 * In event mode this holds the event's own type (event_type_serial); in index mode it is the
	 * index being shown.
	 */
	private Index mIndex;
	private Event mEvent;
	/**
	 * Common view of whichever object is displayed: it points at mEvent in event mode and at
	 * mIndex in index mode, and it stays null when the arguments hold neither key.
	 */
	private EventObj mEventObj;
	/**
	 * Venue used for check-ins. In index mode it comes from the index's next or first event and
	 * stays null when the index has no events.
	 */
	private Venue mVenue;
	/**
	 * Last known user position; it stays null until a fix arrives, and checkIntoFbPlaces refuses
	 * to check in while it is null.
	 */
	private Location mUserLocation;
	private int mEventSerial;
	private int mEventTypeSerial;
	/**
	 * Kept as a field so that each "show more" click resumes paging from the cursor's current
	 * position; it is opened lazily by the loadSchedule* methods and closed in onDestroy.
	 */
	private Cursor mScheduleCursor;
	private boolean mIsEvent;
	/**
	 * -1 means the count has not been loaded yet; updateTotalCheckins shows the loading text in
	 * that case.
	 */
	private int mTotalCheckins = -1;
	private int mFriendsCheckins = -1;
	/**
	 * Foursquare venue id read by initFsCheckinButton and sent by checkIntoFsPlaces.
	 */
	private String mFsVenueId;
	private AzimovLocationManager mLocManager;
	private OnEventSelectedListener mOnEventSelectedListener;
	private OnIndexSelectedListener mOnIndexSelectedListener;
	private OnVenueSelectedListener mOnVenueSelectedListener;
	private OnEventCategorySelectedListener mOnEventCategorySelectedListener;
	private OnEventTypeCategorySelectedListener mOnEventTypeCategorySelectedListener;
	/**
	 * Assigned in initSchedule and attached to schedule and venue rows, so it must exist before
	 * any of those rows are built.
	 */
	private OnClickListener mVenueOnClickListener;
	/**
	 * Number of sub-event rows shown before the show-all row appears; read from the
	 * eventtype_max_event_lines integer resource.
	 */
	private int mMaxEvents;
	/**
	 * Page size for the schedule: each updateSchedule call appends at most this many rows.
	 */
	private int mScheduleItemsIncrement = 10;
	/**
	 * Check-in row whose subtitle updateTotalCheckins fills with the total count.
	 */
	private ViewGroup mCheckinsDetails;
	private View mExpandDescrView;
	private TextView mDescriptionTV;
	private ImageView mImgFullscreenView;
	private LinearLayout mHeaderLayout;
	private LinearLayout mDetailsLayout;
	private ImageView mThumbnailView;
	/**
	 * Either a loaded picture or the shared Art placeholder; recycleBitmaps recycles it in onPause
	 * unless it is the placeholder.
	 */
	private Bitmap mHeaderBitmap;

	/**
	 * Reads the same argument keys as onActivityCreated, giving the event key precedence, and
	 * builds a model object only to get its name for the tracked event. Nothing extra is tracked
	 * when there are no arguments or neither key is present.
	 */
	@Override
	public void analyticsTrack() {
		super.analyticsTrack();

		if (getArguments() != null) {
			if (getArguments().containsKey("com.selbero.azimov.model.Event.KEY_SERIAL")) {
				Event event = new Event(getArguments()
						.getInt("com.selbero.azimov.model.Event.KEY_SERIAL"));
				// Schedule Details-Category (GA:event view)-Details score/view
				AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Schedule Details", "Detail Schedule View", event.name(), 0);
			} else if (getArguments().containsKey("com.selbero.azimov.model.Index.KEY_SERIAL")) {
				Index index = new Index(getArguments().getInt("com.selbero.azimov.model.Index.KEY_SERIAL"));
				// Index Details-Category (GA:event view)-Details score/view
				AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Index Details", "Detail Index View", index.name(), 0);
			}
		}
	}

	/**
	 * On event click listener - shows the corresponding event details.
	 */
	private OnClickListener mEventOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the Integer event serial set by makeEventListItemView or
			// makeScheduleListItemView; untagged views are ignored. The Event is built only to
			// look up the top_filter_ref that is passed along with the id.
			Integer id = (Integer) v.getTag();
			if (id != null) {
				Event event = new Event(id);
				if (mOnEventSelectedListener != null)
					mOnEventSelectedListener.onEventSelected(id,
							event.top_filter_ref());
			}
		}
	};

	/**
	 * OnClick listener for index events views.
	 */
	private OnClickListener mEventTypeOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the index serial set by makeEventTypeListItemView; the Index is built
			// only to read its top_filter_ref.
			Integer id = (Integer) v.getTag();
			if (id != null) {
				if (mOnIndexSelectedListener != null) {
					mOnIndexSelectedListener.onIndexSelected(id, new Index(id)
							.top_filter_ref());
				}
			}
		}
	};

	/**
	 * OnClick listener to expand the description text view.
	 */
	private OnClickListener mExpandDescriptionClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shows the full text, turns the arrow up, sets the label to "show less", and then
			// re-binds the toggle to the contract listener so that successive clicks alternate.
			mDescriptionTV.setText(mEventObj.description());
			// show arrow
			{
				ImageView arrowRight = (ImageView) mExpandDescrView
						.findViewById(R.id.image);
				arrowRight.setImageResource(R.drawable.showall_uparrow);
			}
			// Set label
			{
				TextView text = (TextView) mExpandDescrView
						.findViewById(R.id.label);
				text.setText(R.string.show_less);
			}

			mExpandDescrView
					.setOnClickListener(mContractDescriptionClickListener);
		}
	};

	/**
	 * OnClick listener to contract the description text view.
	 */
	private OnClickListener mContractDescriptionClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Re-truncates the text: a 300-character description becomes its first 120 characters
			// plus "...", and the toggle switches back to the expand listener. A description of
			// 120 characters or fewer is shown whole and the toggle is hidden.
			String descr = mEventObj.description();
			if (descr.length() > MAX_DESCR_LENGTH) {
				mDescriptionTV.setText(descr.substring(0, MAX_DESCR_LENGTH)
						+ "...");

				// show arrow
				{
					ImageView arrowRight = (ImageView) mExpandDescrView
							.findViewById(R.id.image);
					arrowRight.setImageResource(R.drawable.showall_downarrow);
				}
				// Set label
				{
					TextView text = (TextView) mExpandDescrView
							.findViewById(R.id.label);
					text.setText(R.string.show_more);
				}

				mExpandDescrView
						.setOnClickListener(mExpandDescriptionClickListener);
			} else {
				mDescriptionTV.setText(descr);
				mExpandDescrView.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * OnClick listener for share button clicks.
	 */
	private OnClickListener mShareOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the localized label that initShareButtons set on the row, so each branch
			// compares against the same string resources. A Gowalla match takes no action, and the
			// analytics event is tracked after every branch, including that one.
			String s = (String) v.getTag();
			if (s.equals(getString(R.string.Facebook))) {
				if (mIsEvent)
					ShareUtil.shareEventViaFacebook(getActivity(), mEvent);
				else
					ShareUtil.shareIndexViaFacebook(getActivity(), mIndex);
			} else if (s.equals(getString(R.string.Gowalla))) {
				// no share action for Gowalla
			} else if (s.equals(getString(R.string.Twitter))) {
				ShareUtil.shareViaTwitter(getActivity(),
						mEventObj.getTwitterMessage());
			} else if (s.equals(getString(R.string.email))) {
				ShareUtil.shareViaEmail(getActivity(),
						mEventObj.getEmailSubject(), mEventObj.getEmailMessage());
			} else if (s.equals(getString(R.string.Sms))) {
				ShareUtil.shareViaSms(getActivity(),
						mEventObj.getSmsMessage());
			}
			
			AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent((mIsEvent ? "Schedule" : "Index") + " Details", "Share "+s, mEventObj.name(), 0);
		}
	};

	/**
	 * Open corresponding event category list views.
	 */
	private OnClickListener mEventCategoryClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the event category serial set by makeCategoryListItemView; analytics and
			// navigation run only when the host listener was wired.
			Integer ecatid = (Integer) v.getTag();
			if (ecatid != null) {
				if (mOnEventCategorySelectedListener != null) {
					//GA:event click-Schedule Details
					AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Schedule Details", "Categories Clicked", EventCategory.getName(ecatid), 0);
					
					mOnEventCategorySelectedListener
							.onEventCategorySelected(ecatid);
				}
			}
		}
	};

	/**
	 * OnClick listener for IndexCategories
	 */
	private OnClickListener mEventTypeCategoryClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same flow as the event-category listener, but for index categories and the
			// index-category host callback.
			Integer ecatid = (Integer) v.getTag();
			if (ecatid != null) {
				if (mOnEventTypeCategorySelectedListener != null) {
					//GA:event click-Index Details
					AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Index Details", "Categories Clicked", IndexCategory.getName(ecatid), 0);
					
					mOnEventTypeCategorySelectedListener
							.onEventTypeCategorySelected(ecatid);
				}
			}
		}
	};

	/**
	 * Handler for updating UI elements.
	 */
	private Handler mHandler = new Handler() {
		// Created with no Looper argument, so it is bound to the thread that constructs the
		// fragment. The check-in callback posts here so that updateTotalCheckins touches views on
		// that thread rather than on the loader's thread.
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_COUNT:
				updateTotalCheckins();
				break;
			default:
				super.handleMessage(msg);
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_event_details, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The event key is checked first. In event mode the venue comes from the event and mIndex
		// from its event type. In index mode the venue comes from the next or first event;
		// nextOrFirstEvent returns -1 when there is none, and mVenue is then left null.
		Bundle b = getArguments();
		if (b != null) {
			if (b.containsKey("com.selbero.azimov.model.Event.KEY_SERIAL")) {
				mEventSerial = b.getInt("com.selbero.azimov.model.Event.KEY_SERIAL");
				mEvent = new Event(mEventSerial);
				mEventObj = mEvent;
				mIsEvent = true;
				mVenue = new Venue(mEvent.venue_serial());
				mEventTypeSerial = mEvent.event_type_serial();
				mIndex = new Index(mEventTypeSerial);
			} else if (b.containsKey("com.selbero.azimov.model.Index.KEY_SERIAL")) {
				mEventTypeSerial = b.getInt("com.selbero.azimov.model.Index.KEY_SERIAL");
				mIndex = new Index(mEventTypeSerial);
				mEventObj = mIndex;
				int next_event = mIndex.nextOrFirstEvent();
				if (next_event > -1) {
					Event e = new Event(next_event);
					mVenue = new Venue(e.venue_serial());
				}
				mIsEvent = false;
			}
		}

		// With no known key mEventObj stays null, so the host activity is finished and no section
		// is filled.
		if (mEventObj == null) {
			// no arguments, exit
			getActivity().finish();
		} else {
			// cast back to listener, we can be sure that the parent implements
			// it
			mOnEventSelectedListener = (OnEventSelectedListener) this
					.getActivity();

			mOnVenueSelectedListener = (OnVenueSelectedListener) this
					.getActivity();

			mOnIndexSelectedListener = (OnIndexSelectedListener) this
					.getActivity();

			mOnEventCategorySelectedListener = (OnEventCategorySelectedListener) this
					.getActivity();

			mOnEventTypeCategorySelectedListener = (OnEventTypeCategorySelectedListener) this
					.getActivity();

			// These two layouts are hidden while the full-screen image is shown
			// (initFullscreenPicture) and restored by exitImagePreview.
			mHeaderLayout = (LinearLayout) getView().findViewById(R.id.header);
			mDetailsLayout = (LinearLayout) getView().findViewById(
					R.id.details);

			// call loaders
			initHeader();
			initPartOfList();// event
			initSchedule();
			initContextButtons();
			initShareButtons();
			initCheckinButtons();
			initSponsors();
			initDescription();
			initSubevents();// event
			initParticipants();// event
			initCategories();// event & event_type
			initNotes();
			initProducts();// event_type

		}
	}

	/**
	 * @return The serial position of the event/index
	 */
	public int getSerial() {
		// Returns the event serial in event mode and the index serial otherwise, which matches the
		// key that was read from the arguments.
		return mIsEvent ? mEventSerial : mEventTypeSerial;
	}

	@Override
	public void onPause() {

		// The note is saved while the view still exists. The location listener is removed so that
		// no updates arrive while paused, and bitmaps are released here and reloaded by
		// initBitmaps in onResume.
		saveNotes();

		if (mLocManager != null)
			mLocManager.removeOnLocationChangedListener(this);

		recycleBitmaps();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Location is needed only for Facebook check-ins, so it is requested only when that
		// feature flag is set.
		if (getResources().getBoolean(R.bool.fb_places_enabled))
			initLocation();

		initBitmaps();

		// The venue row is rebuilt on every resume; initVenue clears its container first, so rows
		// do not pile up. It relies on mVenueOnClickListener from initSchedule, which
		// onActivityCreated runs before the first onResume.
		initVenue();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the schedule paging cursor, unless it was never opened or is already closed.
		if (mScheduleCursor != null && !mScheduleCursor.isClosed())
			mScheduleCursor.close();
	}

	/**
	 * Reads the note editor and the rating bar even when they are hidden, and saves only when the
	 * text is non-empty or the rating is above zero. If both are empty, saveNote is not called at
	 * all.
	 */
	protected void saveNotes() {
		EditText edit = (EditText) getView().findViewById(R.id.notesEditText);
		RatingBar ratingBar = (RatingBar) getView().findViewById(
				R.id.ratingBar);
		float rating = ratingBar.getRating();
		String noteText = edit.getText().toString();

		if (noteText.length() > 0 || rating > 0) {
			NoteFavorites.saveNote(getActivity(), mEventObj.getType(),
					mEventObj.serial(), noteText, rating);
		}
	}

	/**
	 * Index mode only. Column 0 of the products cursor is an index serial, and each product
	 * becomes a three-line row plus a separator. The label and list become visible only when the
	 * cursor has at least one row, and the cursor is closed after use.
	 */
	protected void initProducts() {
		if (!mIsEvent) {
			TextView label = (TextView) getView().findViewById(
					R.id.productsLabel);
			label.setText(Settings.getString(
					"SEMANTICS_detail_event_type_header_subindex")
					.toUpperCase());

			LinearLayout container = (LinearLayout) getView().findViewById(
					R.id.productsList);

			container.removeAllViews();

			Cursor c = mIndex.products();
			if (c != null) {
				if (c.getCount() > 0) {
					label.setVisibility(View.VISIBLE);
					container.setVisibility(View.VISIBLE);
				}

				while (c.moveToNext()) {
					Index product = new Index(c.getInt(0));
					container.addView(makeEventTypeListItemView(product));

					View separator = ViewUtil
							.makeListSeparatorItem(getActivity());
					container.addView(separator);
				}

				c.close();
			}
		}
	}

	/**
	 * Enabled unless the config turns notes off (the default is on). The label key is built from
	 * the object's type; for example, type event_type reads
	 * SEMANTICS_detail_event_type_header_notes. A saved note fills the editor, and the rating bar
	 * appears only when the separate rating flag is set, which defaults to off.
	 */
	protected void initNotes() {
		if (Settings.getBoolean("CONFIG_enable_notes_favorites", true)) {
			TextView label = (TextView) getView().findViewById(
					R.id.notesLabel);
			label.setVisibility(View.VISIBLE);
			label.setText(Settings.getString(
					"SEMANTICS_detail_" + mEventObj.getType()
							+ "_header_notes").toUpperCase());

			EditText edit = (EditText) getView().findViewById(
					R.id.notesEditText);
			edit.setVisibility(View.VISIBLE);

			NoteFavorites.Note note = NoteFavorites.loadNote(getActivity(),
					mEventObj.getType(), mEventObj.serial());
			if (note != null)
				edit.setText(note.text);

			if (Settings.getBoolean(
					"CONFIG_enable_notes_favorites_rating", false)) {
				RatingBar ratingBar = (RatingBar) getView().findViewById(
						R.id.ratingBar);
				ratingBar.setVisibility(View.VISIBLE);
				if (note != null)
					ratingBar.setRating(note.rating);
			}
		}
	}

	/**
	 * In event mode the venue row is added only when the venue exists. In index mode
	 * mIndex.venue() is used, where -1 means no venue; this is not mVenue, which came from the
	 * next event. The label and container are shown only when a row was added.
	 */
	protected void initVenue() {
		{
			TextView label = (TextView) getView().findViewById(
					R.id.venueLabel);
			label.setText(Settings.getString(
					"SEMANTICS_detail_" + mEventObj.getType()
							+ "_header_venue").toUpperCase());
		}

		LinearLayout container = (LinearLayout) getView().findViewById(
				R.id.venueContainer);
		container.removeAllViews();

		if (mIsEvent) {
			int venue_serial = mEvent.venue_serial();
			Venue venue = new Venue(venue_serial);
			if (venue.exist()) {
				container.addView(makeVenueListItemView(venue, mEvent));

				TextView label = (TextView) getView().findViewById(
						R.id.venueLabel);
				label.setVisibility(View.VISIBLE);
				container.setVisibility(View.VISIBLE);
			}
		} else {
			int venue_serial = mIndex.venue();
			if (venue_serial > -1) {
				Venue venue = new Venue(venue_serial);
				container.addView(makeVenueListItemView(venue, null));

				TextView label = (TextView) getView().findViewById(
						R.id.venueLabel);
				label.setVisibility(View.VISIBLE);
				container.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Event mode only: lists the index entries linked to the event (column 0 holds their serials)
	 * as clickable rows, and shows the section only when there is at least one.
	 */
	protected void initParticipants() {
		if (mIsEvent) {
			Cursor c = mEvent.event_types();
			TextView label = (TextView) getView().findViewById(
					R.id.participantsLabel);
			label.setText(Settings.getString(
					"SEMANTICS_detail_" + mEventObj.getType()
							+ "_header_subindex").toUpperCase());

			LinearLayout container = (LinearLayout) getView().findViewById(
					R.id.participantsList);

			container.removeAllViews();

			if (c != null) {
				if (c.getCount() > 0) {
					label.setVisibility(View.VISIBLE);
					container.setVisibility(View.VISIBLE);
				}

				while (c.moveToNext()) {
					Index participant = new Index(c.getInt(0));
					container.addView(makeEventTypeListItemView(participant));

					View separator = ViewUtil
							.makeListSeparatorItem(getActivity());
					container.addView(separator);
				}

				c.close();
			}
		}
	}

	/**
	 * A masterEventRef above zero means the event belongs to a parent event. One row with the
	 * parent's name and date is added, and clicking it opens the parent through
	 * mEventOnClickListener.
	 */
	protected void initPartOfList() {
		if (mIsEvent) {
			int masterRef = mEvent.masterEventRef();
			if (masterRef > 0) {
				Event masterEvent = new Event(masterRef);
				TextView label = (TextView) getView().findViewById(
						R.id.partOfLabel);
				label.setText(Settings.getString(
						"SEMANTICS_detail_" + mEventObj.getType()
								+ "_header_subevent_parent").toUpperCase());

				LinearLayout container = (LinearLayout) getView().findViewById(
						R.id.partOfContainer);
				container.removeAllViews();

				label.setVisibility(View.VISIBLE);
				container.setVisibility(View.VISIBLE);

				container.addView(makeEventListItemView(masterEvent.serial(),
						masterEvent.name(), masterEvent
								.getDateTimeFormatted(getActivity())));
			}
		}
	}

	/**
	 * The location manager is fetched once and reused. The last known location is used at once;
	 * only when there is none is this fragment registered for updates, and onLocationChanged
	 * unregisters it after the first non-null fix.
	 */
	protected void initLocation() {
		// location manager
		if (mLocManager == null) {
			mLocManager = AzimovLocationManager.getInstance(getActivity());
		}

		if (mLocManager != null) {
			mUserLocation = mLocManager.getLastLocation();

			if (mUserLocation == null)
				mLocManager.addOnLocationChangedListener(this);
		}
	}

	/**
	 * Categories are skipped only for event_type objects when the config disables them; other
	 * types always show them. Each category is built from the object's type plus the serial in
	 * column 0, and the section appears only when the cursor is non-null and has rows.
	 */
	protected void initCategories() {
		// ignore disabled categories if we have them in the config file
		if (!mEventObj.getType().equals("event_type")
				|| !Settings.getBoolean("CONFIG_event_type_disable_categories", false)) {
			// if we have categories
			Cursor c = mEventObj.categories();
			if (c != null && c.getCount() != 0) {
				TextView label = (TextView) getView().findViewById(
						R.id.categoriesLabel);
				label.setText(Settings.getString(
						"SEMANTICS_detail_" + mEventObj.getType()
								+ "_header_categories").toUpperCase());
				label.setVisibility(View.VISIBLE);

				// list all categories that apply
				LinearLayout catContainer = (LinearLayout) getView()
						.findViewById(R.id.categoriesContainer);
				catContainer.removeAllViews();
				catContainer.setVisibility(View.VISIBLE);

				while (c.moveToNext()) {
					Category cat = new Category(mEventObj.getType(), c.getInt(0));
					catContainer.addView(makeCategoryListItemView(
							cat.serial(), cat.name(), cat.picture_url()));

					View separator = ViewUtil
							.makeListSeparatorItem(getActivity());
					catContainer.addView(separator);
				}

				c.close();
			}
		}
	}

	protected void initSchedule() {
		// Shared by schedule and venue rows. A null tag, or a serial whose venue does not exist,
		// shows the "venue unavailable" toast. Otherwise the click is tracked and forwarded with
		// the venue's top filter reference.
		mVenueOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer id = (Integer) v.getTag();
				if (id == null) {
					Toast.makeText(
							getActivity(),
							R.string.event_detail_time_place_alert_venue_unavailable,
							Toast.LENGTH_LONG).show();
				} else {
					Venue venue = new Venue(id);
					if (!venue.exist()) {
						Toast.makeText(
								getActivity(),
								R.string.event_detail_time_place_alert_venue_unavailable,
								Toast.LENGTH_LONG).show();
					} else {
						if (mOnVenueSelectedListener != null) {
							//GA:event click-Schedule/Index Details
							AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent((mIsEvent ? "Schedule" : "Index") + " Details", "Venue Button Clicked", Venue.getName(getActivity(), id), 0);
							
							mOnVenueSelectedListener.onVenueSelected(id, venue.topFilterRef());
						}
					}
				}
			}
		};

		// Also set by initSubevents from the same resource, so the value is the same whichever
		// runs first.
		mMaxEvents = getResources().getInteger(
				R.integer.eventtype_max_event_lines);
		loadSchedule(false);
	}

	/**
	 * Events use their own sponsors. An index borrows sponsors from its first event, falling back
	 * to its next or first event; if both lookups give -1 there is no cursor and the section is
	 * left untouched. Cursor columns 1 to 3 hold the title, the logo URL and the link URL.
	 */
	protected void initSponsors() {
		Cursor c = null;
		if (mIsEvent)
			c = mEvent.sponsors();
		else {
			int event_serial = mIndex.firstEventSerial();
			if (event_serial == -1)
				event_serial = mIndex.nextOrFirstEvent();
			if (event_serial == -1)
				c = null;
			else {
				Event next_event = new Event(event_serial);
				c = next_event.sponsors();
			}
		}

		if (c != null) {
			LinearLayout lv = (LinearLayout) getView().findViewById(
					R.id.sponsorsList);
			lv.removeAllViews();

			if (c.getCount() > 0) {
				TextView label = (TextView) getView().findViewById(
						R.id.sponsorsLabel);
				label.setText(Settings.getString(
						"SEMANTICS_detail_" + mEventObj.getType()
								+ "_header_sponsor").toUpperCase());
				label.setVisibility(View.VISIBLE);
				lv.setVisibility(View.VISIBLE);
			}

			while (c.moveToNext()) {
				lv.addView(makeSponsorListitemView(c.getString(1),
						c.getString(2), c.getString(3)));
				View separator = ViewUtil.makeListSeparatorItem(getActivity());
				lv.addView(separator);
			}

			c.close();
		}
	}

	/**
	 * Needs the config flag, a venue and a non-empty Facebook places reference. mVenue can be null
	 * in index mode when the index has no events. The first row checks in; mCheckinsDetails opens
	 * the friends list and gets its subtitle from updateTotalCheckins once the count arrives.
	 */
	protected void initFbCheckinButton() {
		LinearLayout checkinLayout = (LinearLayout) getView().findViewById(
				R.id.fbCheckinContainer);
		checkinLayout.removeAllViews();

		if (Settings.getBoolean("CONFIG_share_facebook_places", false)
				&& mVenue != null
				&& !TextUtils
						.isEmpty(mVenue.facebook_places_ref())) {

			View checkinFbPlaces = ViewUtil.makeContextActionItem2Lines(
					getActivity().getLayoutInflater(),
					R.drawable.facebook_icon, mVenue.name(),
					getString(R.string.with_fb_places), new OnClickListener() {
						public void onClick(View v) {
							//GA:event click-Schedule/Index Details
							AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent((mIsEvent ? "Schedule" : "Index") + " Details", "Facebook Check In", mEventObj.name(), 0);
							checkIntoFbPlaces();
						}
					});

			checkinLayout.addView(checkinFbPlaces);

			mCheckinsDetails = (ViewGroup) ViewUtil.makeContextActionItem2Lines(
					getActivity().getLayoutInflater(),
					R.drawable.facebook_icon, R.string.view_friends_here, "",
					new OnClickListener() {
						public void onClick(View v) {
							showFbFriends();
						}
					});

			checkinLayout.setVisibility(View.VISIBLE);

			// label
			{
				TextView label = (TextView) getView().findViewById(
						R.id.fbCheckinLabel);
				label.setVisibility(View.VISIBLE);
			}

			// Starts the asynchronous count fetch; the result reaches the UI through mHandler.
			getTotalCheckins();
		}
	}

	/**
	 * Needs the Foursquare config flag, a venue and a non-empty Foursquare id for that venue; the
	 * id is kept in mFsVenueId for the click handler.
	 */
	protected void initFsCheckinButton() {
		LinearLayout checkinLayout = (LinearLayout) getView().findViewById(
				R.id.fsCheckinContainer);
		checkinLayout.removeAllViews();

		if (Settings.getBoolean("CONFIG_share_foursquare", false)
				&& mVenue != null) {
			mFsVenueId = mVenue.foursquarePlaceId();

			if (!TextUtils.isEmpty(mFsVenueId)) {

				checkinLayout.addView(ViewUtil.makeContextActionItem2Lines(
						getActivity().getLayoutInflater(),
						R.drawable.foursquare_icon_grey, R.string.check_in,
						getString(R.string.with_fs_places),
						new OnClickListener() {
							public void onClick(View v) {
								//GA:event click-Schedule/Index Details
								AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent((mIsEvent ? "Schedule" : "Index") + " Details", "Foursquare Check In", mEventObj.name(), 0);
								checkIntoFsPlaces();
							}
						}));

				checkinLayout.setVisibility(View.VISIBLE);

				// label
				{
					TextView label = (TextView) getView().findViewById(
							R.id.fsCheckinLabel);
					label.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Rebuilds both check-in sections; each clears its own container first.
	 */
	protected void initCheckinButtons() {
		initFbCheckinButton();
		initFsCheckinButton();
	}

	/**
	 * Check into foursquare.
	 */
	private void checkIntoFsPlaces() {
		// Packs the Foursquare id and venue name under the keys venueId and venueName for
		// ShareUtil.checkIntoFsPlace.
		Bundle params = new Bundle();
		params.putString("venueId", mFsVenueId);
		params.putString("venueName", mVenue.name());
		ShareUtil.checkIntoFsPlace(getActivity(), params);
	}

	/**
	 * Share items come from ShareUtil. Each row is tagged with its label so that
	 * mShareOnClickListener can tell which service was tapped, and the section is shown only when
	 * the array is non-null and non-empty.
	 */
	protected void initShareButtons() {
		LinearLayout shareLayout = (LinearLayout) getView().findViewById(
				R.id.shareActions);

		TextView label = (TextView) getView().findViewById(R.id.shareLabel);
		label.setText(Settings.getString(
				"SEMANTICS_detail_" + mEventObj.getType() + "_header_share")
				.toUpperCase());

		ShareItem[] shareItems = ShareUtil
				.getShareItemsAndIcons(getActivity());

		if (shareItems != null && shareItems.length > 0) {
			label.setVisibility(View.VISIBLE);

			shareLayout.setVisibility(View.VISIBLE);

			for (ShareItem item : shareItems) {

				View sharing = ViewUtil.makeContextActionItem(getActivity()
						.getLayoutInflater(), item.iconResId, item.label,
						mShareOnClickListener, true);
				sharing.setTag(item.label);
				shareLayout.addView(sharing);

				View separator = ViewUtil.makeListSeparatorItem(getActivity());
				shareLayout.addView(separator);
			}
		}
	}

	/**
	 * Email, phone and music actions exist only for Index objects; website, video and Twitter
	 * apply to both types. Each action is added only when its link is non-empty, and showSection
	 * reveals the header and container only if at least one was added. Email, phone and website
	 * labels fall back to string resources.
	 */
	protected void initContextButtons() {
		LinearLayout contextLayout = (LinearLayout) getView().findViewById(
				R.id.contextActions);

		TextView label = (TextView) getView().findViewById(R.id.actionsLabel);
		label.setText(Settings.getString(
			"SEMANTICS_detail_" + mEventObj.getType()
					+ "_header_actions").toUpperCase());

		boolean showSection = false;
		
		// email
		if (mEventObj instanceof Index) {
			
			final String email = ((Index) mEventObj).email_link();
			
			if (!TextUtils.isEmpty(email)) {
				showSection = true;
				
				final String labelEmail = Settings.getString("SEMANTICS_detail_"
						+ mEventObj.getType()
						+ "_action_exchange_email", R.string.email);
				
				contextLayout.addView(ViewUtil.makeContextActionItem(
				getActivity().getLayoutInflater(), R.drawable.email_icon,
				labelEmail, new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent((mIsEvent ? "Schedule" : "Index") + " Details", labelEmail, mEventObj.name(), 0);
						
						Android.email(getActivity(), new String[] { email }, null, null, getString(R.string.email));
					}
				}, true));
				
				View separator = ViewUtil.makeListSeparatorItem(getActivity());
				contextLayout.addView(separator);
				
			}
		}
		
		// phone
		if (mEventObj instanceof Index) {
			
			final String phone = ((Index) mEventObj).phone();
			
			if (!TextUtils.isEmpty(phone)) {
				showSection = true;
				
				final String labelPhone = Settings.getString("SEMANTICS_detail_"
						+ mEventObj.getType()
						+ "_action_call", R.string.Call);
				
				contextLayout.addView(ViewUtil.makeContextActionItem(
				getActivity().getLayoutInflater(), R.drawable.ic_menu_call,
				labelPhone, new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent((mIsEvent ? "Schedule" : "Index") + " Details", labelPhone, mEventObj.name(), 0);
						
						Android.dialIntent(getActivity(), phone, null);
					}
				}, true));
				
				View separator = ViewUtil.makeListSeparatorItem(getActivity());
				contextLayout.addView(separator);
				
			}
		}
			
		// website
		{
			final String website_link = mEventObj.website_link();
			if (!TextUtils.isEmpty(website_link)) {
				showSection = true;

				final String labelWebsite = Settings.getString("SEMANTICS_detail_"
							+ mEventObj.getType()
							+ "_action_visit_website", R.string.visit_website);
				
				contextLayout.addView(ViewUtil.makeContextActionItem(
						getActivity().getLayoutInflater(),
						R.drawable.visitwebsite, labelWebsite,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent((mIsEvent ? "Schedule" : "Index") + " Details", labelWebsite, mEventObj.name(), 0);
								
								Android.browserIntent(getActivity(),
										website_link, getString(R.string.visit_website)
												+ "...");
							}
						}, true));

				View separator = ViewUtil.makeListSeparatorItem(getActivity());
				contextLayout.addView(separator);
			}
		}

		// video
		{
			final String video_link = mEventObj.youtube_link();
			if (!TextUtils.isEmpty(video_link)) {
				showSection = true;
				
				final String labelVideo = Settings.getString("SEMANTICS_detail_"
						+ mEventObj.getType() + "_action_watch_video");

				contextLayout.addView(ViewUtil.makeContextActionItem(
					getActivity().getLayoutInflater(),
					R.drawable.ic_play,
					labelVideo,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent((mIsEvent ? "Schedule" : "Index") + " Details", labelVideo, mEventObj.name(), 0);
							
							Android.youtubeIntent(getActivity(), video_link,
									getString(R.string.Play_Video) + "...");
						}
					}, true));

				View separator = ViewUtil.makeListSeparatorItem(getActivity());
				contextLayout.addView(separator);
			}
		}

		// music
		if (mEventObj instanceof Index) {
			final String music_link = ((Index) mEventObj).music_link();
			if (!TextUtils.isEmpty(music_link)) {
				showSection = true;
				
				final String labelMusic = Settings.getString("SEMANTICS_detail_event_action_play_music");

				contextLayout.addView(ViewUtil.makeContextActionItem(
					getActivity().getLayoutInflater(), R.drawable.ic_play,
					labelMusic, new OnClickListener() {
						@Override
						public void onClick(View v) {
							Android.mp3Intent(getActivity(), music_link,
									"Play music in:");
						}
					}, true));
				
				View separator = ViewUtil.makeListSeparatorItem(getActivity());
				contextLayout.addView(separator);
			}
		}

		// twitter
		{
			final String twitter_feed = mEventObj.twitter_link();
			if (!TextUtils.isEmpty(twitter_feed)) {
				showSection = true;
				
				final String labelTwitter = Settings.getString("SEMANTICS_detail_"
						+ mEventObj.getType() + "_action_view_twitter");

				contextLayout.addView(ViewUtil.makeContextActionItem(
							getActivity().getLayoutInflater(),
							R.drawable.twitter_icon,
							labelTwitter,
							new OnClickListener() {
								public void onClick(View view) {
									AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent((mIsEvent ? "Schedule" : "Index") + " Details", labelTwitter, mEventObj.name(), 0);
									
									Android.openWebsite(getActivity(), twitter_feed, null, false, false);
								}
							}, true));

				View separator = ViewUtil.makeListSeparatorItem(getActivity());
				contextLayout.addView(separator);
			}
		}

		if (showSection) {
			label.setVisibility(View.VISIBLE);
			contextLayout.setVisibility(View.VISIBLE);
		}
	}

	protected void initHeader() {
		// Kept in a field because initBitmaps, displayHeaderBitmap and initFullscreenPicture all
		// use this view later.
		mThumbnailView = (ImageView) getView().findViewById(R.id.thumb);

		TextView nameTv = (TextView) getView().findViewById(R.id.name);
		nameTv.setText(mEventObj.name());

		TextView subtitleTv = (TextView) getView().findViewById(R.id.subtitle);

		// Only an index has a subtitle; for events, and when the subtitle is null, the text view
		// keeps its layout default.
		if (!mIsEvent) {
			String subtitle = mIndex.getSubtitle();
			if (subtitle != null) {
				subtitleTv.setText(subtitle);
			}
		}
	}

	protected void initSubevents() {
		// Event mode only. The row limit must be set before loadSubevents runs, because it bounds
		// how many rows are shown.
		if (mIsEvent) {
			mMaxEvents = getResources().getInteger(
					R.integer.eventtype_max_event_lines);
			loadSubevents(false);
		}
	}
	
	protected void initDescription() {
		// Both views are kept in fields because the expand and contract listeners update them
		// later.
		mExpandDescrView = getView().findViewById(R.id.expandDescriptionBtn);
		mDescriptionTV = (TextView) getView().findViewById(R.id.descriptionText);
		// description
		{
			TextView label = (TextView) getView().findViewById(
					R.id.descriptionLabel);
			label.setText(Settings.getString(
					"SEMANTICS_detail_" + mEventObj.getType()
							+ "_header_description").toUpperCase());

			String descr = mEventObj.description();

			if (descr != null && descr.length() != 0) {

				label.setVisibility(View.VISIBLE);
				
				mExpandDescrView.setVisibility(View.VISIBLE);
				mDescriptionTV.setVisibility(View.VISIBLE);
				TextView showMoreLabel = (TextView) mExpandDescrView.findViewById(R.id.label);
				showMoreLabel.setText(R.string.show_more);
				
				if (descr != null && descr.length() > 0) {
					// Text containing "<html>" is rendered as HTML and never collapsed. Longer
					// plain text is truncated, with the toggle bound to the expand listener;
					// shorter plain text is shown whole, with the toggle hidden.
					if (descr.contains("<html>")) {
						mDescriptionTV.setText(Html.fromHtml(descr));
						mExpandDescrView.setVisibility(View.GONE);
					} else if (descr.length() > MAX_DESCR_LENGTH) {
						mDescriptionTV.setText(descr.substring(0, MAX_DESCR_LENGTH) + "...");
						mExpandDescrView.setOnClickListener(mExpandDescriptionClickListener);
					} else {
						mDescriptionTV.setText(descr);
						mExpandDescrView.setVisibility(View.GONE);
					}
				} else
					mExpandDescrView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Cursor columns: 0 is the serial, 1 the name, 4 and 5 the ISO start and stop times, and 6 the
	 * display hint. The list is cleared and rebuilt on every call, so the show-all row's
	 * loadSubevents(true) replaces the short list with the full one.
	 */
	private void loadSubevents(boolean showAll) {
		Cursor subevents = mEvent.subevents();
		int eventCounter = 0;
		if (subevents != null) {
			int numEvents = subevents.getCount();

			TextView sl = (TextView) getView().findViewById(
					R.id.subeventsLabel);
			sl.setText(Settings.getString(
					"SEMANTICS_detail_" + mEventObj.getType()
							+ "_header_subevents").toUpperCase());

			LinearLayout sv = (LinearLayout) getView().findViewById(
					R.id.subeventsList);
			sv.removeAllViews();

			if (numEvents > 0) {
				sl.setVisibility(View.VISIBLE);
				sv.setVisibility(View.VISIBLE);
				// With mMaxEvents 5, the limit is 4. For 8 sub-events, counters 0 to 3 add event
				// rows and counter 4 adds the show-all row, giving 4 events plus show-all. For
				// exactly 5, counter 4 adds the fifth event, because numEvents equals mMaxEvents.
				final int maxEventsMinusOne = mMaxEvents - 1;

				while (subevents.moveToNext()
						&& (showAll || eventCounter <= maxEventsMinusOne)) {

					if (eventCounter >= maxEventsMinusOne
							&& numEvents != mMaxEvents && !showAll) {
						sv.addView(makeShowAllSubeventsView(numEvents));
					} else {
						Date timeStart = DateUtil
								.datetime_from_iso(subevents.getString(4));
						Date timeStop = DateUtil.datetime_from_iso(subevents
								.getString(5));
						String timeDisplay = subevents.getString(6);
						sv.addView(makeEventListItemView(
								subevents.getInt(0),
								subevents.getString(1),
								Event.getDateTimeFormatted(getActivity(),
										timeStart, timeStop, timeDisplay)));
					}

					View separator = ViewUtil
							.makeListSeparatorItem(getActivity());
					sv.addView(separator);

					eventCounter++;
				}
			} else {
				sl.setVisibility(View.GONE);
				sv.setVisibility(View.GONE);
			}
			subevents.close();
		}
	}

	private void loadSchedule(boolean showAll) {
		// showAll is passed on, but paging of the schedule itself is done by updateSchedule's
		// show-more button.
		if (mIsEvent)
			loadScheduleForEvent(mEvent, showAll);
		else
			loadScheduleForEventType(mIndex, showAll);
	}

	protected void loadScheduleForEvent(Event event, boolean showAll) {
		TextView scheduleLabel = (TextView) getView().findViewById(
				R.id.scheduleLabel);
		scheduleLabel.setText(Settings.getString(
				"SEMANTICS_detail_" + mEventObj.getType()
						+ "_header_schedule").toUpperCase());

		LinearLayout scheduleList = (LinearLayout) getView().findViewById(
				R.id.scheduleList);
		scheduleList.removeAllViews();

		// A groupEvent of zero or less means the event stands alone and gets a single schedule
		// row. Otherwise the group's events are paged from mScheduleCursor, which is opened only
		// once, so later calls continue from the stored position.
		if (event.groupEvent() <= 0) {
			scheduleList.addView(makeScheduleListItemView(event));

			scheduleLabel.setVisibility(View.VISIBLE);
			scheduleList.setVisibility(View.VISIBLE);
		} else {
			if (mScheduleCursor == null) {
				mScheduleCursor = event.eventsByGroupEvent();
			}
			if (mScheduleCursor != null) {
				if (updateSchedule(scheduleList)) {
					scheduleLabel.setVisibility(View.VISIBLE);
					scheduleList.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Appends up to mScheduleItemsIncrement rows from the cursor's current position. With 25 rows
	 * and position -1, the first call adds 10 (position 9), the second 10 (position 19) and the
	 * third 5, after which moveToNext fails and the button hides. The show-more button is re-bound
	 * on each call to append into the same list.
	 */
	protected boolean updateSchedule(final ViewGroup list) {
		boolean result = false;
		int pos = mScheduleCursor.getPosition();
		int numItems = mScheduleCursor.getCount();

		int counter = 0;
		if (numItems > 0 && pos < numItems - 1) {
			// counter is post-incremented in the loop test, so it is positive whenever that test
			// ran at least once; the method then returns true even if moveToNext failed.
			while (counter++ < mScheduleItemsIncrement && mScheduleCursor.moveToNext()) {
				Event e = new Event(mScheduleCursor.getInt(0));
				list.addView(makeScheduleListItemView(e));
				
				result = true;
				
				View separator = ViewUtil.makeListSeparatorItem(getActivity());
				list.addView(separator);
			}
		}
		
		final View showMoreView = getView().findViewById(R.id.scheduleShowMoreButton);
		TextView label = (TextView) showMoreView.findViewById(R.id.label);
		label.setText(R.string.show_more);
		showMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				updateSchedule(list);
			}
		});
		
		// The button stays visible while at least one row remains after the current position.
		if (mScheduleCursor.getPosition() < numItems - 1)
			showMoreView.setVisibility(View.VISIBLE);
		else
			showMoreView.setVisibility(View.GONE);
		
		return counter > 0 ? true : result;
	}

	/**
	 * Upcoming events are tried first, from now with no end bound. If there are none, that cursor
	 * is closed and replaced by all of the index's events before the first page is appended.
	 */
	protected void loadScheduleForEventType(Index index, boolean showAll) {
		TextView scheduleLabel = (TextView) getView().findViewById(
				R.id.scheduleLabel);
		scheduleLabel.setText(Settings.getString(
				"SEMANTICS_detail_" + mEventObj.getType()
						+ "_header_schedule").toUpperCase());

		LinearLayout scheduleList = (LinearLayout) getView().findViewById(
				R.id.scheduleList);

		if (mScheduleCursor == null)
			mScheduleCursor = index.events(new Date(), null);
		if (mScheduleCursor != null) {

			if (mScheduleCursor.getCount() == 0)
			{
				mScheduleCursor.close();
				mScheduleCursor = index.events();
			}
			
			if (updateSchedule(scheduleList)) {
				scheduleLabel.setVisibility(View.VISIBLE);
				scheduleList.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Create view of a category.
	 */
	protected View makeCategoryListItemView(int serial, String title,
			String thumbnailUrl) {
		// The boxed serial in the tag is read back by the category listeners, and the listener is
		// chosen by mode. A cached thumbnail is shown at once. When a download finishes, the
		// callback re-reads the bitmap without a listener and sets it on the UI thread; it is
		// skipped if the fragment has lost its activity.
		final View category = getActivity().getLayoutInflater().inflate(
				R.layout.row_1line, null, false);

		category.setTag(new Integer(serial));
		final TextView tv = (TextView) category.findViewById(R.id.title);
		tv.setText(title);

		if (mIsEvent) {
			category.setOnClickListener(mEventCategoryClickListener);
		} else {
			category.setOnClickListener(mEventTypeCategoryClickListener);
		}

		final ImageView thumbnail = (ImageView) category
				.findViewById(R.id.thumbnail);
		thumbnail.setVisibility(View.VISIBLE);
		Bitmap thumb = ImageUtil.getBitmapFromUrl(thumbnailUrl,
				new Listener() {
					@Override
					public void resourceLoaded(String encodedURI,
							File fileDownloaded, boolean wasSynchronouslyLoaded) {
						Activity ac = getActivity();
						if (ac != null) {
							ac.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									thumbnail.setImageBitmap(ImageUtil
											.getBitmapFromUrl(thumbnailUrl,
													null, 0));
								}
							});
						}
					}
				}, 0);

		if (thumb != null)
			thumbnail.setImageBitmap(thumb);
		return category;
	}

	private View makeShowAllSubeventsView(int numEvents) {
		// Clicking rebuilds the sub-event list with every row, with no limit and no further
		// show-all row.
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.row_showall, null, false);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadSubevents(true);
			}
		});
		return view;
	}

	private View makeShowAllScheduleView(int numEvents) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.row_showall, null, false);
		// Clicking reloads the schedule through loadSchedule with showAll set.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadSchedule(true);
			}
		});
		return view;
	}

	/**
	 * Create a generic event item, filled with the provided data.
	 */
	private View makeEventListItemView(int eventId, String name, String dateTime) {
		// Two-line row without thumbnail. The Integer tag is the serial that mEventOnClickListener
		// forwards.
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.row_2lines_nothumb, null, false);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(name);
		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
		subtitle.setText(dateTime);

		view.setTag(Integer.valueOf(eventId));
		view.setOnClickListener(mEventOnClickListener);

		return view;
	}

	/**
	 * List Item generator for event type data.
	 */
	private View makeEventTypeListItemView(Index index) {
		// Three-line row for an index entry. The thumbnail is either the bitmap returned now or
		// the generic placeholder, and a later load callback replaces it on the UI thread when the
		// picture becomes available.
		final View view = getActivity().getLayoutInflater().inflate(
				R.layout.row_3lines, null, false);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(index.name());

		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
		subtitle.setText(index.getSubtitle());

		// Event type serial
		view.setTag(new Integer(index.serial()));
		view.setOnClickListener(mEventTypeOnClickListener);

		final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
		thumbnail.setVisibility(View.VISIBLE);
		Bitmap thumb = index.picture(new Listener() {
			@Override
			public void resourceLoaded(String encodedURI,
					File fileDownloaded, boolean wasSynchronouslyLoaded) {
				final Bitmap b = index.picture(null);
				if (b != null && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							thumbnail.setImageBitmap(ImageUtil.prepareImage(b));
						}
					});
				}
			}
		});

		if (thumb != null)
			thumbnail.setImageBitmap(ImageUtil.prepareImage(thumb));
		else
			thumbnail.setImageResource(R.drawable.placeholder_generic);

		return view;
	}

	/**
	 * List Item generator for sponsor data.
	 */
	private View makeSponsorListitemView(String title, final String logo,
			final String url) {
		// The logo is set directly even when it is not loaded yet, and the loader callback sets it
		// again on the UI thread. The logo opens the sponsor link in a browser only when the URL
		// is non-empty.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.row_sponsors, null, false);

		TextView titletv = (TextView) view.findViewById(R.id.title);
		titletv.setText(title);

		final ImageView iv = (ImageView) view.findViewById(R.id.thumbnail);
		Bitmap logoBmp = ImageUtil.getBitmapFromUrl(logo, new Listener() {
			@Override
			public void resourceLoaded(String encodedURI,
					File fileDownloaded, boolean wasSynchronouslyLoaded) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							iv.setImageBitmap(ImageUtil.getBitmapFromUrl(logo,
									null, 0));
						}
					});
				}
			}
		}, 0);

		iv.setImageBitmap(logoBmp);

		if (!TextUtils.isEmpty(url)) {
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent((mIsEvent ? "Schedule" : "Index") + " Details", "Sponsor Button Clicked", url, 0);
					Android.browserIntent(getActivity(), url,
							getString(R.string.sponsors) + "...");
				}
			});
		}

		return view;
	}

	/**
	 * Item view generator for the schedule section.
	 */
	private View makeScheduleListItemView(Event event) {
		// Thumbnail, favourite button, venue line and optional price and ticket controls are
		// filled from the event.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.row_3lines, null, false);

		// Events with a single event type link to their venue, with the venue serial in the tag.
		// Other events link to themselves, but the row for the event already on screen gets no
		// click listener, so tapping it does not reopen the same screen.
		if (event.hasOneEventType()) {
			view.setOnClickListener(mVenueOnClickListener);
			view.setTag(Integer.valueOf(event.venue_serial()));
		} else {
			if (!mIsEvent || event.serial() != mEvent.serial())
				view.setOnClickListener(mEventOnClickListener);
			view.setTag(Integer.valueOf(event.serial()));
		}

		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
		subtitle.setText(event.name());
		subtitle.setVisibility(View.VISIBLE);

		TextView subtitle2 = (TextView) view.findViewById(R.id.subtitle2);
		subtitle2.setVisibility(View.VISIBLE);

		String venueName = event.getVenueName(getActivity());
		subtitle2.setText(venueName);

		ViewUtil.configureFavButton(view, event, getActivity(), null);

		final ImageView thumbnail = (ImageView) view
				.findViewById(R.id.thumbnail);
		thumbnail.setVisibility(View.VISIBLE);

		String thumbnailUrl = event.picture_url();

		if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
			Bitmap thumb = ImageUtil.getBitmapFromUrl(thumbnailUrl,
					new Listener() {
						@Override
						public void resourceLoaded(String encodedURI,
								File fileDownloaded, boolean wasSynchronouslyLoaded) {
							Activity ac = getActivity();
							if (ac != null) {
								ac.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										thumbnail
												.setImageBitmap(ImageUtil
														.prepareImage(ImageUtil
																.getBitmapFromUrl(
																		thumbnailUrl,
																		null, 0)));
									}
								});
							}
						}
					}, 0);

			if (thumb != null)
				thumbnail.setImageBitmap(ImageUtil.prepareImage(thumb));
		} else {
			thumbnail.setImageResource(R.drawable.placeholder_generic);
		}

		TextView title = (TextView) view.findViewById(R.id.title);
		String datetime = event.getDateTimeFormatted(getActivity());
		title.setText(datetime);

		String price = event.price();
		// A price switches the title (date and time) to 14sp bold and reuses subtitle2 for "price
		// <value>", replacing the venue name set above.
		if (price != null && !price.equals("")) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
			title.setTypeface(null, Typeface.BOLD);

			TextView priceLine = (TextView) view.findViewById(R.id.subtitle2);
			priceLine.setVisibility(View.VISIBLE);
			priceLine.setText(getString(R.string.price) + " " + price);
		}

		final String tickets_url = event.tickets_url();
		// The ticket button is shown and wired only when the event has a non-empty tickets URL.
		if (tickets_url != null && !tickets_url.equals("")) {
			Button ticket = (Button) view.findViewById(R.id.ticket);
			ticket.setVisibility(View.VISIBLE);
			ticket.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Android.browserIntent(getActivity(), tickets_url,
							getString(R.string.get_tickets) + "...");
				}
			});
		}

		return view;
	}

	/**
	 * Generates a list item view for a venue.
	 */
	private View makeVenueListItemView(Venue venue, Event event) {
		// Tagged with the venue serial for mVenueOnClickListener. The placeholder is used when
		// there is no picture URL or the picture is not cached yet, and the load callback swaps in
		// the real image on the UI thread.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.row_1line, null, false);
		view.setOnClickListener(mVenueOnClickListener);
		view.setTag(Integer.valueOf(venue.serial()));

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(venue.name());

		ViewUtil.configureFavButton(view, venue, getActivity(), null);

		final ImageView thumbnail = (ImageView) view
				.findViewById(R.id.thumbnail);
		thumbnail.setVisibility(View.VISIBLE);

		String thumbnailUrl = venue.picture_url();

		if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
			Bitmap thumb = ImageUtil.getBitmapFromUrl(thumbnailUrl,
					new Listener() {
						@Override
						public void resourceLoaded(String encodedURI,
								File fileDownloaded, boolean wasSynchronouslyLoaded) {
							Activity ac = getActivity();
							if (ac != null) {
								ac.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										thumbnail
												.setImageBitmap(ImageUtil
														.prepareImage(ImageUtil
																.getBitmapFromUrl(
																		thumbnailUrl,
																		null, 0)));
									}
								});
							}
						}
					}, 0);

			if (thumb != null)
				thumbnail.setImageBitmap(ImageUtil.prepareImage(thumb));
			else
				thumbnail.setImageResource(R.drawable.placeholder_generic);
		} else {
			thumbnail.setImageResource(R.drawable.placeholder_generic);
		}

		return view;
	}

	/**
	 * Generates a list item using venue data from an event model.
	 * 
	 * @param event
	 * @return a list item view
	 */
	private View makeVenueListItemView(Event event) {
		// Variant without a thumbnail: the venue serial is taken from the event and serves both as
		// the tag and for the favourite button.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.row_1line, null, false);
		view.setOnClickListener(mVenueOnClickListener);

		int venueSerial = event.venue_serial();
		Venue venue = new Venue(venueSerial);
		view.setTag(new Integer(venueSerial));

		ViewUtil.configureFavButton(view, venue, getActivity(), null);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(venue.name());

		return view;
	}

	/**
	 * Check into Facebook Places.
	 */
	private void checkIntoFbPlaces() {
		// Checking in needs the user's coordinates, so until a fix arrives it only shows the
		// waiting toast. A response whose JSON has an "error" object shows that error's message;
		// otherwise the success string is shown. Every toast is posted to the UI thread and is
		// skipped once the fragment has no activity.
		if (mUserLocation == null) {
			Toast.makeText(getActivity(), R.string.waiting_for_gps_location,
					Toast.LENGTH_LONG).show();
		} else {
			String placeId = mVenue.facebook_places_ref();
			ShareUtil.checkIntoFbPlaces(getActivity(), placeId,
					String.valueOf(mUserLocation.getLatitude()),
					String.valueOf(mUserLocation.getLongitude()),
					new OnFbPlacesResultListener() {
						@Override
						public void onFbPlacesResultLoad(String response) {
							try {
								JSONObject json = new JSONObject(response);
								JSONObject err = json.optJSONObject("error");
								String message = (err != null) ? err
										.getString("message") : getString(R.string.checked_in_success);

								Activity ac = getActivity();
								if (ac != null) {
									final String s = message;
									ac.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getActivity(), s,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFbPlacesResultFail(String error) {
							Activity ac = getActivity();
							if (ac != null) {
								ac.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getActivity(),
												R.string.could_not_check_in,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}

						@Override
						public void onFbPlacesResultCancel() {
						}
					});
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// mLocManager is non-null here because the listener is registered only after it was
		// obtained. The first non-null fix unregisters the fragment, so only that one update is
		// stored.
		mUserLocation = location;
		if (location != null)
			mLocManager.removeOnLocationChangedListener(this);
	}

	/**
	 * Get number of checkins at current venue.
	 */
	private void getTotalCheckins() {
		// The response JSON must carry an integer "checkins". The value is stored and a
		// MSG_UPDATE_COUNT message is sent to mHandler. Parse errors and failures are only logged
		// or ignored, so the count stays -1 and the subtitle keeps the loading text.
		String placeId = mVenue.facebook_places_ref();
		ShareUtil.getFbTotalCheckins(getActivity(), placeId,
				new OnFbPlacesResultListener() {
					@Override
					public void onFbPlacesResultLoad(String response) {
						try {
							JSONObject json = new JSONObject(response);
							mTotalCheckins = json.getInt("checkins");
							Message msg = mHandler.obtainMessage();
							msg.what = MSG_UPDATE_COUNT;
							mHandler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFbPlacesResultFail(String error) {
					}

					@Override
					public void onFbPlacesResultCancel() {
					}
				});
	}

	/**
	 * Place total count in textview.
	 */
	private void updateTotalCheckins() {
		// Formats the total_x string with the count, or with the loading text while mTotalCheckins
		// is still -1.
		TextView checkins = (TextView) mCheckinsDetails
				.findViewById(R.id.subtitle);
		String str = "";
		str += getString(R.string.total_x,
				(mTotalCheckins > -1) ? String.valueOf(mTotalCheckins)
						: getString(R.string._loading_));
		checkins.setText(str);
	}

	/**
	 * Show list of Facebook friends checked in at current venue.
	 */
	private void showFbFriends() {
		// Passes the venue's Facebook place id and name as intent extras to the friends-list
		// activity.
		String placeId = mVenue.facebook_places_ref();
		Intent intent = new Intent(getActivity(),
				FbPlacesFriendsList_Activity.class);
		intent.putExtra("keyFbPlaceId", placeId);
		intent.putExtra("keyFbPlaceName",
				mVenue.name());
		getActivity().startActivity(intent);
	}

	/**
	 * Load Header Bitmap.
	 */
	private void initBitmaps() {
		// The big picture is preferred, and only that path sets up the black full-screen view and
		// its tap-to-exit listener. When the load finishes, the callback re-reads the bitmap,
		// shows it on the UI thread and enables the full-screen preview. The closing
		// displayHeaderBitmap(false) shows whatever is available now, or the placeholder.
		mImgFullscreenView = (ImageView) getView().findViewById(
				R.id.image_fullscreen);

		if (mEventObj.picture_big_url() != null
				&& !mEventObj.picture_big_url().equals("")) {
			// Try load the big picture first
			mHeaderBitmap = mEventObj.picture_big(new Listener() {
				@Override
				public void resourceLoaded(String encodedURI,
						File fileDownloaded, boolean wasSynchronouslyLoaded) {
					mHeaderBitmap = mEventObj.picture_big(null);
					displayHeaderBitmap(true);
					initFullscreenPicture();
				}
			});

			mImgFullscreenView.setBackgroundColor(0xff000000);
			mImgFullscreenView.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					exitImagePreview();
				}
			});

			if (mHeaderBitmap != null)
				initFullscreenPicture();
		} else if (mEventObj.picture_url() != null
				&& !mEventObj.picture_url().equals("")) {
			// Fall back to default picture
			mHeaderBitmap = mEventObj.picture(new Listener() {
				@Override
				public void resourceLoaded(String encodedURI,
						File fileDownloaded, boolean wasSynchronouslyLoaded) {
					mHeaderBitmap = mEventObj.picture(null);
					displayHeaderBitmap(true);
				}
			});
		}

		displayHeaderBitmap(false);
	}

	/**
	 * A missing bitmap is replaced by the shared placeholder, so mHeaderBitmap is non-null after
	 * this runs. Loader callbacks pass true so the view is touched on the UI thread, and an
	 * OutOfMemoryError while setting the image is only logged.
	 */
	private void displayHeaderBitmap(boolean runOnUIThread) {
		if (mHeaderBitmap == null)
			mHeaderBitmap = Art.PLACEHOLDER_EVENT_TYPE;

		if (runOnUIThread) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mThumbnailView.setImageBitmap(mHeaderBitmap);
						} catch (OutOfMemoryError oome) {
							oome.printStackTrace();
						}
					}
				});
			}
		} else {
			try {
				mThumbnailView.setImageBitmap(mHeaderBitmap);
			} catch (OutOfMemoryError oome) {
				oome.printStackTrace();
			}
		}
	}

	/**
	 * Init fullscreen picture for view.
	 */
	private void initFullscreenPicture() {
		// Tapping the header thumbnail shows mHeaderBitmap full screen and hides the header and
		// details. Tapping the full-screen image, wired in initBitmaps, undoes this through
		// exitImagePreview.
		mThumbnailView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					mImgFullscreenView.setImageBitmap(mHeaderBitmap);
				} catch (OutOfMemoryError oome) {
					oome.printStackTrace();
				}

				mImgFullscreenView.setVisibility(View.VISIBLE);
				mHeaderLayout.setVisibility(View.GONE);
				mDetailsLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Recycle unused bitmaps.
	 */
	private void recycleBitmaps() {
		// Both image views are cleared before recycling so neither keeps drawing the recycled
		// bitmap. The shared placeholder is never recycled, so it stays usable for later screens.
		mThumbnailView.setImageBitmap(null);
		mImgFullscreenView.setImageBitmap(null);
		if (mHeaderBitmap != Art.PLACEHOLDER_EVENT_TYPE)
			mHeaderBitmap.recycle();
	}
	
	/**
	 * Check if preview is active.
	 *
	 * @return true if the fullscreen image is shown
	 */
	public boolean isInImagePreview() {
		// Any visibility other than GONE counts as preview mode.
		return (mImgFullscreenView.getVisibility() != View.GONE);
	}
	
	/**
	 * Leave fullscreen preview.
	 */
	public void exitImagePreview() {
		// Reverses initFullscreenPicture: hides the full-screen image and shows the header and
		// details again.
		mImgFullscreenView.setVisibility(View.GONE);
		mHeaderLayout.setVisibility(View.VISIBLE);
		mDetailsLayout.setVisibility(View.VISIBLE);
	}
}
