/*
 * Shows the detail page for one index (an event_type row) as a list of sections: time and place,
 * description, event categories, sub indexes and follow links. onActivityCreated works out the top
 * filter from the arguments and then starts three loaders. onLoadFinished routes each cursor by
 * loader id to the header and section views, the categories adapter or the sub-indexes adapter.
 * The two ShowMoreCursorAdapter fields are created in addSection and get the index serial as
 * selection arguments in onCreateLoader, so those sections must be added before their loaders are
 * created. When the top filter is TORCH, the separator labels and the header text colours change.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.Venue_Activity;
import com.selbero.azimov.adapter.LineBarAdapter;
import com.selbero.azimov.adapter.ShowMoreCursorAdapter;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.LocogTopFilterEnum;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ThemeUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.LineButton;

/**
 * Index details.
 */
public class LocogIndexDetails_F extends LocogDetails_F {

    /** The event categories of this index (EventCategoriesAdapter.SQL takes an event serial). */
    private static final String CATEGORIES_SQL = "SELECT " + PROJ_CATEGORIES.columnsSql()
            + " FROM event_category JOIN event_categories_types_link"
            + " ON event_category.serial = event_categories_types_link.event_category"
            + " WHERE event_categories_types_link.event_type=?";

    /**
     * Section ids in display order. populate also walks this array to recolour each section's
     * separator, and getSectionIds returns it.
     */
    private static final int[] SECTION_IDS = new int[] {
            R.id.time_and_place,
            R.id.description,
            R.id.event_categories,
            R.id.sub_indexes,
            R.id.follow};

    protected int[] getSectionIds() {
        return SECTION_IDS;
    }

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on. There are three, matching the
     * three activity indicators shown in onActivityCreated.
     */
    private static final int LOADER_INDEX = 0;
    private static final int LOADER_EVENT_CATEGORIES = 1;
    private static final int LOADER_SUB_INDEXES = 2;

    private LineButton mTimeAndPlaceView;
    private ShowMoreCursorAdapter mShowMoreAdapterSubIndexes;
    private ShowMoreCursorAdapter mShowMoreAdapterCategories;

    /**
     * Columns of the main index query. populate and its helpers read them by name through
     * PROJECTION.index, so a column renamed here must also be renamed at each lookup.
     */
    static final Projection PROJECTION = new Projection(
            // Event type (index) - [0, 6]
            "event_type.picture_url",
            "event_type.picture_big_url",
            "event_type.name",
            "event_type.subtitle",
            "event_type.hashtag",
            "event_type.twitter_link",
            "event_type.description",
            // Event (time and place) - [7, 11]
            "event.venue",
            "event.time_start",
            "event.time_stop",
            "event.time_display",
            "event.detail_color_theme",
            // Category - [12 - 13]
            "event_category.picture_url",
            "event_category.name",
            // Venue - [14 - 15]
            "venue.name",
            "venue.top_filter_ref",
            // Venue location - [16 - 17]
            "venue.gps_lat",
            "venue.gps_long");

    /**
     * Columns for each sub-index row. The serial is aliased to _id, and bindView reads it back
     * through that alias to open the sub index.
     */
    static final Projection PROJ_SUB_INDEXES = new Projection(
            // Event type (sub index) - [0, 3]
            "event_type.name",
            "event_type.subtitle",
            "event_type.picture_url",
            "event_type.serial _id");

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The top filter comes from top_filter_ref if present, otherwise from the Index row named
        // by the serial key. With neither key present, mTopFilterEnum is left as it was. The
        // getInt defaults are never reached because containsKey is checked first. This runs before
        // super.onActivityCreated, so any overrides reached during that setup, such as isTorch and
        // getSectionSeparatorText, already see the filter.
        if (getArguments().containsKey("top_filter_ref")) {
            // Get the top filter
            mTopFilterEnum = LocogTopFilterEnum.fromSerial(getArguments().getInt("top_filter_ref", 1));
        } else if (getArguments().containsKey("com.selbero.azimov.model.Index.KEY_SERIAL")) {
            // Get the top filter from the serial
            int serial = getArguments().getInt("com.selbero.azimov.model.Index.KEY_SERIAL", 0);
            Index index = new Index(serial);
            mTopFilterEnum = LocogTopFilterEnum.fromSerial(index.top_filter_ref());
        }

        super.onActivityCreated(savedInstanceState);
        // One indicator per loader started below. onLoadFinished hides one each time any of the
        // three loaders delivers.
        showActivityIndicators(3);

        // Init loaders
        getLoaderManager().initLoader(LOADER_INDEX, null, this);
        getLoaderManager().initLoader(LOADER_EVENT_CATEGORIES, null, this);
        getLoaderManager().initLoader(LOADER_SUB_INDEXES, null, this);
    }

    @Override
    protected void addSection(int sectionId) {
        // Every section except follow gets a separator before its content. The two adapters
        // created here are needed later by onCreateLoader, which calls setSelectionArgs on them.
        if (sectionId == R.id.event_categories) {
            addSeparator(sectionId);

            mShowMoreAdapterCategories = new EventCategoriesAdapter(getActivity(), CATEGORIES_SQL);
            addToMergeAdapter(sectionId, mShowMoreAdapterCategories);
        } else if (sectionId == R.id.sub_indexes) {
            addSeparator(sectionId);

            mShowMoreAdapterSubIndexes = new SubIndexesAdapter(getActivity());
            addToMergeAdapter(sectionId, mShowMoreAdapterSubIndexes);
        } else if (sectionId == R.id.time_and_place) {
            addSeparator(sectionId);

            mTimeAndPlaceView = createWrappedLineButtonAndAddToMergeAdapter();
        } else if (sectionId == R.id.description) {
            addSeparator(sectionId);

            mDescription = createTextViewAndAddToMergeAdapter();
        } else if (sectionId == R.id.follow) {
            addFollowSection();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sql = "";
        // The index serial as a string is the only selection argument for all three queries; for
        // example, serial 42 gives {"42"}.
        final String args1 = "" + getSerial();
        final String args2[] = new String[] { args1 };
        switch (id) {
            case LOADER_INDEX:
                // Left joins walk from the index to its linked events, their categories and their
                // venues, filtered on event_type.serial. An index with no linked event still
                // yields one row, with null event and venue columns. An index with several events
                // or categories yields several rows, and onLoadFinished uses only the first.
                sql = String.format("SELECT %s " +
                                "FROM %s " +
                                "LEFT JOIN %s ON %s=%s " +
                                "LEFT JOIN %s ON %s=%s " +
                                "LEFT JOIN %s ON %s=%s " +
                                "LEFT JOIN %s ON %s=%s " +
                                "LEFT JOIN %s ON %s=%s " +
                                "WHERE %s=?",
                        PROJECTION.columnsSql(),
                        "event_type",
                        "event_event_type_links",
                        "event_event_type_links.event_type", "event_type.serial",
                        "event",
                        "event_event_type_links.event", "event.serial",
                        "event_event_category_links",
                        "event_event_category_links.event", "event.serial",
                        "event_category",
                        "event_category.serial", "event_event_category_links.event_category",
                        "venue",
                        "event.venue", "venue.serial",
                        "event_type.serial");

                break;
            case LOADER_EVENT_CATEGORIES:
                sql = CATEGORIES_SQL;
                // The adapter receives the same arguments as the loader, which ties it to this
                // index's serial.
                mShowMoreAdapterCategories.setSelectionArgs(args2);
                break;
            case LOADER_SUB_INDEXES:
                sql = SubIndexesAdapter.SQL;
                mShowMoreAdapterSubIndexes.setSelectionArgs(args2);
                break;
        }

        SqlCursorLoader loader = null;
        if (sql != null) {
            Log.d("LocogIndexDetails_F", sql + " " + getSerial());
            loader = new SqlCursorLoader(getActivity(), Database.DB.get_sqlite_database(), sql, args2);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // The superclass handles every cursor first.
        super.onLoadFinished(cursorLoader, data);

        // Populate the cursor
        if(data.getCount() > 0) {
            switch (cursorLoader.getId()) {
                case LOADER_INDEX:
                    data.moveToFirst();
                    populate(data);

                    // Custom theme
                    ThemeUtil.CustomTheme customTheme = getCustomTheme(data,  PROJECTION);
                    getHeaderView().setBackgroundResource(customTheme.headerBackgroundResId);

                    break;
                case LOADER_EVENT_CATEGORIES:
                    populateEventCategories(data);
                    break;
                case LOADER_SUB_INDEXES:
                    populateSubIndexes(data);
                    break;
            }
        } else {
            switch (cursorLoader.getId()) {
                case LOADER_EVENT_CATEGORIES:
                    hideSeparator(R.id.event_categories);
                    break;
                case LOADER_SUB_INDEXES:
                    hideSeparator(R.id.sub_indexes);
                    break;
            }
        }

        // Hide the activity indicators
        switch (cursorLoader.getId()) {
            case LOADER_INDEX:
            case LOADER_EVENT_CATEGORIES:
            case LOADER_SUB_INDEXES:
                hideActivityIndicator();
        }
    }

    private void populate(Cursor data) {
        // Custom theme
        ThemeUtil.CustomTheme theme = getCustomTheme(data,  PROJECTION);

        // The cursor must already be on its first row; each helper below reads that row without
        // moving it.
        populateHeader(data);
        populateTimeAndPlace(data);
        populateDescription(data.getString(PROJECTION.index("event_type.description")));
        populateFollowSection(data, PROJECTION, "event_type.hashtag", theme);

        // Section separators
        for (int sid : SECTION_IDS) {
            // Sections that have no separator view return null and are skipped.
            final View separator = getSectionSeparator(sid);
            if (separator != null) {
                separator.setBackgroundResource(theme.sectionSeparatorBackgroundResId);
            }
        }
    }

    private void populateEventCategories(Cursor data) {
        mShowMoreAdapterCategories.swapCursor(data);
    }

    private void populateSubIndexes(Cursor data) {
        mShowMoreAdapterSubIndexes.swapCursor(data);
    }

    @Override
    protected boolean isTorch() {
        return mTopFilterEnum != null && mTopFilterEnum == LocogTopFilterEnum.TORCH;
    }

    @Override
    protected String getSectionSeparatorText(final int sectionResId) {
        // The label depends on the section id and, for time and place and for description, on
        // whether the filter is TORCH. A null filter counts as not TORCH, so time_and_place then
        // gives "Time and place". Any id not listed gives "Title".
        String text = "Title";
        if (sectionResId == R.id.time_and_place && mTopFilterEnum != LocogTopFilterEnum.TORCH) {
            text = "Time and place";
        } else if (sectionResId == R.id.time_and_place && mTopFilterEnum == LocogTopFilterEnum.TORCH) {
            text = "Community run";
        } else if (sectionResId == R.id.description && mTopFilterEnum != LocogTopFilterEnum.TORCH) {
            text = "Description";
        } else if (sectionResId == R.id.description && mTopFilterEnum == LocogTopFilterEnum.TORCH) {
            text = "Nomination Story";
        } else if (sectionResId == R.id.event_categories) {
            text = "Categories";
        } else if (sectionResId == R.id.sub_indexes) {
            text = "Participating";
        } else if (sectionResId == R.id.follow) {
            text = "Follow";
        }
        return text;
    }

    private void populateTimeAndPlace(Cursor data) {
        LineButton lb = mTimeAndPlaceView;

        // Hide the icon
        lb.hideIcon();

        // Date and time
        final String start = data.getString(PROJECTION.index("event.time_start"));
        final String end = data.getString(PROJECTION.index("event.time_stop"));
        final String display = data.getString(PROJECTION.index("event.time_display"));
        final Activity activity = getActivity();
        final String time = Event.getDateTimeFormatted(activity, start, end, false, false, display);
        lb.setTitle(time);

        // Venue
        String venue = data.getString(PROJECTION.index("venue.name"));
        // A null or empty venue name, as when the left join finds no venue, is shown as "TBA".
        if(TextUtils.isEmpty(venue)) {
            venue = "TBA";
        }
        lb.setSubTitle(venue);

        // Fav button
        ViewUtil.configureFavButton(mTimeAndPlaceView,
                new Index((int) getSerial()),
                getActivity(),
                null);

        // On click event launch the venue activity
        final int venueSerial = data.getInt(PROJECTION.index("event.venue"));
        // The venue serial and top filter are read now and captured by the listener, so a later
        // click uses this row's values without going back to the cursor.
        final int venueTopFilter = data.getInt(PROJECTION.index("venue.top_filter_ref"));
        lb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Venue_Activity.launch(getActivity(), venueSerial, venueTopFilter);
            }
        });
    }

    private void populateHeader(Cursor data) {
        final View headerView = getHeaderView();

        final ImageView imageThumb = (ImageView) headerView.findViewById(R.id.thumb);
        final TextView title = (TextView) headerView.findViewById(R.id.title);
        final TextView subtitle1 = (TextView) headerView.findViewById(R.id.subtitle1);
        final TextView subtitle2 = (TextView) headerView.findViewById(R.id.subtitle2);

        // Title
        final String titleString = data.getString(PROJECTION.index("event_type.name"));
        title.setText(titleString);

        // Subtitle
        final String subtitleString = data.getString(PROJECTION.index("event_type.subtitle"));
        // subtitle1 is made visible only when there is subtitle text.
        if (!TextUtils.isEmpty(subtitleString)) {
            subtitle1.setVisibility(View.VISIBLE);
            subtitle1.setText(subtitleString);
        }

        // Image
        ImageUtil.populateImageView(imageThumb, data.getString(PROJECTION.index("event_type.picture_url")));

        // TORCH pages recolour all three header texts, including subtitle2, which this method
        // otherwise leaves alone.
        if (isTorch()) {
            title.setTextColor(getResources().getColor(R.color.torch_header_text));
            subtitle1.setTextColor(getResources().getColor(R.color.torch_header_text));
            subtitle2.setTextColor(getResources().getColor(R.color.torch_header_text));
        }
    }

    @Override
    protected void populateFollowSection(
            Cursor data,
            Projection projection,
            String column,
            ThemeUtil.CustomTheme theme) {
        // The superclass builds the follow items from the hashtag column first, so the Twitter
        // item is appended after them.
        super.populateFollowSection(data, projection, column, theme);

        // Append the Twitter link to the follow items
        final String twitterLink = data.getString(PROJECTION.index("event_type.twitter_link"));
        // The Twitter item is added only when the link is non-empty and CONFIG_twitter_enable is
        // true. That setting defaults to false when absent.
        if (!TextUtils.isEmpty(twitterLink)) {
            // Display the Twitter section
            if (Settings.getBoolean("CONFIG_twitter_enable", false)) {
                mFollowAdapter.getItems()
                        .add(new LineBarAdapter.LineBarItem(getString(R.string.tweet_torchbearer), twitterLink,
                                R.drawable.details_icon_twitter_transparent, null));
            }
        }
    }

    /**
     * No map view for index details.
     */
    @Override
    protected void displayMapView() {

    }

    /**
     * Sub indexes list.
     */
    public static class SubIndexesAdapter extends ShowMoreCursorAdapter {
        /**
         * Joins event_type twice. e_parent is the index named by the ? serial,
         * event_type_event_type_links maps it to child serials, and the unaliased event_type
         * supplies the child rows, sorted by name. For example, with links 42→7 and 42→9 and
         * serial 42, the query returns rows for children 7 and 9 in name order.
         */
        public static final String SQL = String.format("SELECT %s " +
                        "FROM %s e_parent, %s, %s " +
                        "WHERE e_parent.%s = %s " +
                        "AND %s = %s " +
                        "AND e_parent.%s=? " +
                        "ORDER BY %s",
                LocogIndexDetails_F.PROJ_SUB_INDEXES.columnsSql(),
                "event_type", "event_type_event_type_links", "event_type",
                "serial", "event_type_event_type_links.event_type_parent",
                "event_type_event_type_links.event_type_child", "event_type.serial",
                "serial",
                "event_type.name");
        public SubIndexesAdapter(final Context context) {
            super(context, SQL, null, true);
        }

        /**
         * Expects the row view's tag to already hold a ViewHolder.
         */
        public void bindView(View view, final Context context, final Cursor cursor) {
            final ViewHolder vh = (ViewHolder) view.getTag();

            final TextView titleView = (TextView) vh.getView(R.id.title);
            titleView.setText(cursor.getString(LocogIndexDetails_F.PROJ_SUB_INDEXES.index("event_type.name")));

            // Subtitle
            final String subtitle = cursor.getString(LocogIndexDetails_F.PROJ_SUB_INDEXES.index("event_type.subtitle"));
            // Rows are recycled, so the subtitle is hidden when a reused row has no subtitle.
            if (!TextUtils.isEmpty(subtitle)) {
                final TextView subtitleView = (TextView) vh.getView(R.id.subtitle);
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                vh.getView(R.id.subtitle).setVisibility(View.GONE);
            }

            ImageUtil.populateImageView((ImageView) vh.getView(R.id.thumbnail), cursor.getString(LocogIndexDetails_F.PROJ_SUB_INDEXES.index("event_type.picture_url")));

            // The child serial, read through the _id alias, is captured so a click opens that sub
            // index's own details.
            final int id = cursor.getInt(LocogIndexDetails_F.PROJ_SUB_INDEXES.index("_id"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Index.launchDetailsActivityFromEventTypeSerial(context, id);
                }
            });

            // Hide the action button
            vh.getView(R.id.action_button).setVisibility(View.GONE);
        }
    }
}
