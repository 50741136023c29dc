/*
 * Shows and edits one saved note, identified by the id argument. onActivityCreated reads the id.
 * onResume loads the note and fills the title, subtitle, optional rating and text. onPause copies
 * the text and rating back into the note and saves it. The note is reloaded on every resume, so
 * the next resume shows what the last pause saved.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.favorites.NoteFavorites;

public class Note_F extends Azimov_F
{
	private int mNoteId;
	private NoteFavorites.Note mNote;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_note, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Read here because onActivityCreated runs before onResume, which needs the id.
		mNoteId = getArguments().getInt("id");
	}

	public void onResume()
	{
		super.onResume();
		//load the notes associated with the id
		mNote = NoteFavorites.loadNote(mNoteId);
		//displays the the title, for events or index
		if (mNote.type.equals("event"))
		{
			// A note on an event shows the event's name and its day and time, and a note on an
			// event_type shows the index name and subtitle. Any other type leaves both title views
			// unchanged.
			Event event = new Event(mNote.serial);
			((TextView) getView().findViewById(R.id.notesTitle)).setText(event.name());
			((TextView) getView().findViewById(R.id.notesSubtitle)).setText(event.getDayTimeFormatted(getActivity()));
		}
		else if (mNote.type.equals("event_type"))
		{
			Index index = new Index(mNote.serial);
			((TextView) getView().findViewById(R.id.notesTitle)).setText(index.name());
			((TextView) getView().findViewById(R.id.notesSubtitle)).setText(index.subtitle());
		}
		//display the notes rating
		if (Settings.getBoolean("CONFIG_enable_notes_favorites_rating", false))
		{
			// The rating bar is shown only when this setting is enabled; it defaults to off.
			RatingBar ratingBar = (RatingBar) getView().findViewById(R.id.notesRatingBar);
			ratingBar.setRating(mNote.rating);
			ratingBar.setVisibility(View.VISIBLE);
		}
		//load the notes
		((TextView) getView().findViewById(R.id.notesEditText)).setText(mNote.text);
	}

	public void onPause()
	{
		super.onPause();
		//save the notes on pause
		mNote.text = ((TextView) getView().findViewById(R.id.notesEditText)).getText().toString();
		mNote.rating = ((RatingBar) getView().findViewById(R.id.notesRatingBar)).getRating();
		NoteFavorites.saveNote(getActivity(), mNote);
	}
}
