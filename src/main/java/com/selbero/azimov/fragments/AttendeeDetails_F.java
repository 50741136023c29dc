/*
 * Shows one attendee's detail page as a single list built from a MergeAdapter, using a JSON object
 * passed in the fragment arguments. onCreate parses that JSON into mAttendeeJson. The base class
 * later calls initListView and then initDataset, which stacks a focus-absorbing view, the name and
 * photo header, the bio, the action buttons and the notes section, in that order. Each section
 * reads its own keys and is dropped, or shown with defaults, when a key is missing. The notes and
 * rating views are kept in fields so that onPause can store them through NoteFavorites under the
 * attendee's serial.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Art;
import com.selbero.azimov.model.Favorites;
import com.selbero.azimov.model.favorites.NoteFavorites;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeDetails_F extends AzimovList_F {
	private static final int BIO_LENGTH = 300;
	private JSONObject mAttendeeJson;
	/**
	 * Starts at -1, meaning no serial. addNotesAndRatings overwrites it only when "serial" parses
	 * as an integer, and a negative value keeps the notes section hidden.
	 */
	private int mSerial = -1;
	private EditText mNoteEditText;
	private android.widget.RatingBar mRatingBar;

	@Override
	public void onPause() {
		// Saving before super.onPause captures the text and rating while the views still hold the
		// input. If the notes section was never built, both views are null and nothing is written.
		saveNotes();
		super.onPause();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		// Without this key, or when the string fails to parse, mAttendeeJson stays null.
		if (args != null && args.containsKey("com.selbero.azimov.model.Attendees.EXTRA_ATTENDEE_JSON")) {
			try {
				mAttendeeJson = new JSONObject(args.getString("com.selbero.azimov.model.Attendees.EXTRA_ATTENDEE_JSON"));
			} catch (final JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	protected void initListView() {
		super.initListView();
		// The list itself is made non-focusable while its items can take focus, so the EditText
		// inside the notes row can receive focus and typing.
		getListView().setFocusable(false);
		getListView().setItemsCanFocus(true);
	}

	@Override
	protected void initDataset() {

		// The order of the add calls below is the order of the rows on screen: focus view, header,
		// bio, actions, then notes.
		final MergeAdapter mergeAdapter = new MergeAdapter();

		addFocusHack(mergeAdapter);
		addHeader(mergeAdapter);
		addDescription(mergeAdapter);
		addActionButtons(mergeAdapter);
		addNotesAndRatings(mergeAdapter);

		setListAdapter(mergeAdapter);
	}

	/**
	 * Add an invisible focusable view at the top of the list so that no other
	 * row takes the initial focus.
	 * 
	 * @param adapter
	 */
	protected void addFocusHack(final MergeAdapter adapter) {
		final View v = new View(getActivity());
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		adapter.addView(v);
	}

	/**
	 * Add action buttons such as visit website, send message, etc.
	 * 
	 * @param adapter
	 */
	protected void addActionButtons(final MergeAdapter adapter) {
		// Tracks whether the shared "actions" header row has been added, so that it appears once,
		// above whichever button comes first.
		boolean headerShown = false;
		// Each action sits in its own try block, so a missing JSON key drops only that button and
		// the later ones are still tried.
		try {
			final String website = mAttendeeJson.getString("url");
			if (website != null && website.length() > 0) {
				final View header = ViewUtil.makeListHeaderItem(getActivity(), R.string.actions);
				adapter.addView(header);
				headerShown = true;

				final View websiteButton = ViewUtil.makeContextActionItem(getActivity().getLayoutInflater(), R.drawable.visitwebsite, R.string.visit_website, new View.OnClickListener() {
					public void onClick(final View v) {
						Android.browserIntent(getActivity(), website, getString(R.string.visit_website) + "...");
					}
				});
				adapter.addView(websiteButton);
			}

		} catch (final JSONException e) {
			e.printStackTrace();
		}

		try {
			final String twitter = mAttendeeJson.getString("twitter");
			if (twitter != null && twitter.length() > 0) {
				if (!headerShown) {
					final View header = ViewUtil.makeListHeaderItem(getActivity(), R.string.actions);
					adapter.addView(header);
					headerShown = true;
				}

				final View twitterButton = ViewUtil.makeContextActionItem(getActivity().getLayoutInflater(), R.drawable.twitter_icon, R.string.visit_twitter, new View.OnClickListener() {
					public void onClick(final View v) {
						// The handle is appended to the mobile Twitter address and opened with
						// Android.openWebsite, unlike the website button, which goes through
						// Android.browserIntent.
						Android.openWebsite(getActivity(), "http://mobile.twitter.com//" + twitter, null, false, false);
					}
				});
				adapter.addView(twitterButton);
			}

		} catch (final JSONException e) {
			e.printStackTrace();
		}

		try {
			// send message
			final String email = mAttendeeJson.getString("email");
			final String sendMessageUrl = Settings.getString("API_send_message_url", "");
			final String postData = "email=" + URLEncoder.encode(email) + "&subject=&content=";
			// The button appears only when the attendee has an email and a send-message URL is
			// configured in Settings; the empty default means no button.
			if (email != null && email.length() > 0 && sendMessageUrl.length() > 0) {
				if (!headerShown) {
					final View header = ViewUtil.makeListHeaderItem(getActivity(), R.string.actions);
					adapter.addView(header);
				}

				final View button = ViewUtil.makeContextActionItem(getActivity().getLayoutInflater(), R.drawable.visitwebsite, R.string.send_message, new View.OnClickListener() {
					public void onClick(final View v) {
						Android.openWebsite(getActivity(), sendMessageUrl, null, false, false, postData, false);
					}
				});
				adapter.addView(button);
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Add the description.
	 * 
	 * @param adapter
	 */
	protected void addDescription(final MergeAdapter adapter) {
		String bio = "";
		try {
			bio = mAttendeeJson.getString("bio");
		} catch (final JSONException e1) {
			e1.printStackTrace();
		}
		
		// check we have a bio, if not, don't show this section
		if (bio == null || bio.length() == 0) {
			return;
		}

		final View header = ViewUtil.makeListHeaderItem(getActivity(), R.string.bio);
		adapter.addView(header);

		final View description = ViewUtil.makeExpandableTextView(getActivity(), bio, BIO_LENGTH);
		adapter.addView(description);
	}

	/**
	 * Add the the header view to the merge adapter.
	 * 
	 * @param adapter
	 */
	protected void addHeader(final MergeAdapter adapter) {
		final View v = getActivity().getLayoutInflater().inflate(R.layout.details_header, null, false);

		final ImageView thumbnailView = (ImageView) v.findViewById(R.id.thumb);
		// The name parts default to empty strings, so a missing key still yields a header; with
		// only a first name of Ann the title reads ", Ann".
		String firstName = "";
		try {
			firstName = mAttendeeJson.getString("first_name");
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		String lastName = "";
		try {
			lastName = mAttendeeJson.getString("last_name");
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		// load photo from server
		try {
			// A missing "photo" key skips loadImageFromUrl entirely and leaves the layout's image;
			// an empty value shows the placeholder.
			final String photo = mAttendeeJson.getString("photo");

			loadImageFromUrl(thumbnailView, photo);

		} catch (final JSONException e) {
			e.printStackTrace();
		}

		final TextView nameTv = (TextView) v.findViewById(R.id.name);
		// The name is shown last name first, for example "Smith, Ann".
		nameTv.setText(lastName + ", " + firstName);

		String pos = null;
		try {
			pos = mAttendeeJson.getString("position");
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		String affiliation = null;
		try {
			affiliation = mAttendeeJson.getString("affiliation");
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		// Position and affiliation are joined with ", " and empty ones are skipped, so "Engineer"
		// and "" give "Engineer". The subtitle is made visible only when the result is non-empty.
		final ArrayList<String> arr = new ArrayList<String>();
		if (pos != null && pos.length() > 0) {
			arr.add(pos);
		}
		if (affiliation != null && affiliation.length() > 0) {
			arr.add(affiliation);
		}
		final String combined = ArrayUtil.joinArrayList(arr, ", ");

		final TextView subtitleTv = (TextView) v.findViewById(R.id.subtitle);
		if (combined.length() > 0) {
			subtitleTv.setText(combined);
			subtitleTv.setVisibility(View.VISIBLE);
		}

		adapter.addView(v);

	}

	/**
	 * Add views to the merge adapter that allow the user to add personal notes
	 * and ratings for the attendee.
	 * 
	 * @param mergeAdapter
	 */
	protected void addNotesAndRatings(final MergeAdapter mergeAdapter) {
		try {
			// "serial" is read as a string and then parsed, so text such as "42" works; a
			// non-numeric value is ignored and leaves mSerial at -1.
			mSerial = Integer.valueOf(mAttendeeJson.getString("serial"));
		} catch (final JSONException e) {
			e.printStackTrace();
		} catch (final NumberFormatException e) {
			// don't error if not an integer
		}

		// check if we have a serial, if not, don't show this section
		if (mSerial < 0) {
			return;
		}

		// notes and ratings
		final View header = ViewUtil.makeListHeaderItem(getActivity(), R.string.notes);
		mergeAdapter.addView(header);
		final View notesLayout = getActivity().getLayoutInflater().inflate(R.layout.notes_and_ratings, null, false);
		mergeAdapter.addView(notesLayout);

		mNoteEditText = (EditText) notesLayout.findViewById(R.id.notesEditText);
		mRatingBar = (RatingBar) notesLayout.findViewById(R.id.ratingBar);

		// set previous notes
		final NoteFavorites.Note note = NoteFavorites.loadNote(getActivity(), "attendee", mSerial);
		if (note != null) {
			mNoteEditText.setText(note.text);
			mRatingBar = (RatingBar) notesLayout.findViewById(R.id.ratingBar);
			mRatingBar.setRating(note.rating);
		}
	}

	protected void saveNotes() {
		// rating
		float rating = -1;
		if (mRatingBar != null) {
			rating = mRatingBar.getRating();
		}

		// notes
		String noteText = null;
		if (mNoteEditText != null) {
			noteText = mNoteEditText.getText().toString();
		}

		new Favorites();
		// A note is written only when there is text or a positive rating; empty text with a zero
		// rating results in no saveNote call.
		if ((noteText != null && noteText.length() > 0) || rating > 0) {
			NoteFavorites.saveNote(getActivity(), "attendee", mSerial, noteText, rating);
		}
	}

	/**
	 * When the first getBitmapFromUrl call returns a bitmap it is shown at once. When it returns
	 * null, the placeholder stays until the FileCache listener reports the loaded resource, which
	 * is then decoded again and posted to the UI thread.
	 */
	protected void loadImageFromUrl(final ImageView imgView, final String imgUrl) {
		if (imgUrl == null || imgUrl.length() == 0) {
			imgView.setImageBitmap(Art.PLACEHOLDER_EVENT_TYPE);

			return;
		}
		Bitmap b = ImageUtil.getBitmapFromUrl(imgUrl, new FileCache.Listener() {

			public void resourceLoaded(final String uri, final File image, final boolean newThread) {
				final Activity a = getActivity();
				// The fragment may be detached by the time the load finishes. With no activity the
				// result is dropped, since there is nothing to call runOnUiThread on.
				if (a != null) {
					final Bitmap b = ImageUtil.getBitmapFromUrl(uri, null, 0);
					// Both the placeholder and the loaded bitmap are set through runOnUiThread.
					if (b == null) {
						a.runOnUiThread(new Runnable() {

							public void run() {
								imgView.setImageBitmap(Art.PLACEHOLDER_EVENT_TYPE);
							}
						});
					} else {
						a.runOnUiThread(new Runnable() {

							public void run() {
								imgView.setImageBitmap(b);
							}
						});
					}
				}
			}
		}, 0);

		if (b != null) {
			imgView.setImageBitmap(b);
		} else {
			imgView.setImageBitmap(Art.PLACEHOLDER_EVENT_TYPE);
		}

	}

}
