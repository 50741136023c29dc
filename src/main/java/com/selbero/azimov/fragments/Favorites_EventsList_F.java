/*
 * Lists favorite events through a FavoritesEventsAdapter wrapped in a MergeAdapter, filled
 * asynchronously by a cursor loader. Favorites_List_F runs initDataset on every resume; it builds
 * the adapter, hides the list and restarts the loader. onLoadFinished swaps in the cursor, shows
 * or hides the empty view and scrolls to the first upcoming event. Tapping a row opens details, a
 * second adapter callback reloads the list, and a third opens a reminder picker that saves its
 * choice through EventFavorites.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.favorites.EventFavorites;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.view.EventAdapter;
import com.selbero.azimov.view.FavoritesEventsAdapter;

import java.util.Date;

public class Favorites_EventsList_F extends Favorites_List_F implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_EVENTS_ADAPTER = 0;

	private FavoritesEventsAdapter mEventAdapter;

	/**
	 * Parallel arrays from resources: choosing label i in mReminderStrings stores
	 * mReminderValues[i], so both arrays must have the same length and order.
	 */
	String[] mReminderStrings;
	int[] mReminderValues;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mReminderStrings = getActivity().getResources().getStringArray(R.array.reminder_strings);
		mReminderValues = getActivity().getResources().getIntArray(R.array.reminder_values);
	}
	
	@Override
	public void initDataset() {
		// Dataset & adapters
		final MergeAdapter mergeAdapter = new MergeAdapter();
		// The adapter starts without a cursor; onLoadFinished supplies the cursor.
		mEventAdapter = new FavoritesEventsAdapter(getActivity(), null, new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Event event = EventAdapter.getEventFromViewTag(v);
				final int eventSerial = event.serial();

                //CONFIG_force_detail_event_view opens the event details instead of the index
                final Boolean eventScreenEnabled = Settings.getBoolean("CONFIG_force_detail_event_view", false);
                if(eventScreenEnabled){
                    Event.launchDetailsActivity(getActivity(), eventSerial, event.top_filter_ref());
                }else{
                    Index.launchDetailsActivityFromEventSerial(getActivity(), eventSerial, event.top_filter_ref());
                }
			}

		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchLoader();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reminder button sits inside the row view that carries the event tag, so the
				// event is read from the parent; if the parent or the event is null, the tap is
				// ignored.
				View parent = (View)v.getParent();
				if(parent != null){
					Event event = EventAdapter.getEventFromViewTag(parent);
					if(event!=null){
						showReminderDialogForEvent(v, event);
					}
				}
			}
		});

		mergeAdapter.addAdapter(mEventAdapter);

		setListAdapter(mergeAdapter);
		setListShown(false);

		launchLoader();

	}

	private void launchLoader() {
		// restartLoader throws away the previous loader and queries again, which is needed because
		// initDataset runs on every resume and reloads are triggered from the adapter.
		getLoaderManager().restartLoader(LOADER_EVENTS_ADAPTER, null, this);
	}

	protected void showReminderDialogForEvent(final View view, final Event event) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(event.name());

		builder.setItems(mReminderStrings, new DialogInterface.OnClickListener() {

			public void onClick(final DialogInterface dialog, final int which) {

				AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Clicks", "Button", "Reminder " + which, 0);

				EventFavorites.setReminder(getActivity(), event, mReminderValues[which]);
				// The selected state follows the reminder read back from storage, not the chosen
				// value; if it reads back as 0, the button becomes unselected.
				view.setSelected(EventFavorites.getReminder(getActivity(),event.serial()) > 0 );
			}
		});
		
		builder.create().show();
	}
	
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlCursorLoader loader=null;

        // Only one loader id exists; any other id returns null.
        switch (id) {
            case LOADER_EVENTS_ADAPTER:
                loader = Event.favoritesCursorLoader(getActivity());
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader, Cursor data) {

        // The empty view is added as a sibling of the list in the list's parent. Because this runs
        // on every reload, it is looked up by id both to remove it and to avoid adding it twice.
        if(data.getCount()>0){
            // Hide empty view
            final ViewGroup parent = (ViewGroup) getListView().getParent();
            View empty = getView().findViewById(R.id.empty_favorite);
            if (empty != null){
                parent.removeView(empty);
            }

            // Smart scroll
            final int si_startTime = EventFavorites.PROJECTION_EVENTS.index("time_start");
            if (data.getCount() > 0) {
                // Moves to before the first row so that the walk always starts at row 0, whatever
                // position the cursor had before.
                data.moveToPosition(-1);
                final long stime = System.currentTimeMillis();
                while (data.moveToNext()) {
                    final Date date = DateUtil.datetime_from_iso(data.getString(si_startTime));
                    if (date != null && date.getTime() > stime) {
                        break;
                    }
                }

                // Set selection
                setSelection(data.getPosition());
            }
        }else if (getView().findViewById(R.id.empty_favorite) == null){
            // Show empty view, if not already added
            ViewGroup parent = (ViewGroup) getListView().getParent();
            parent.addView(View.inflate(getActivity(), R.layout.empty_favorite, null));
        }

        // Notify adapter
        mEventAdapter.swapCursor(data);

        // Scroll animation
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {

    }


}
