/*
 * Cursor-backed list adapter that shows at most mMaxCountWhenCollapsed rows plus a "show more" row
 * until it is expanded. Item rows come from the resource layout; newView tags each one with a
 * ViewHolder of its child views by id and with the layout id, and getView uses that tag to refuse
 * recycled views of the wrong kind. Tapping "show more" reopens the same query in
 * ShowMoreList_Activity when mSql is set and the cursor holds more than
 * COUNT_OPEN_NEW_SCREEN_IF_GREATER rows; otherwise it expands in place. Subclasses supply bindView
 * and can look up child views through the ViewHolder.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.ShowMoreList_Activity;
import com.selbero.azimov.util.ThemeUtil;
import com.selbero.azimov.util.ViewWalker;

import java.util.HashMap;

public abstract class ShowMoreCursorAdapter extends ResourceCursorAdapter {

	private int mMaxCountWhenCollapsed = ShowMoreAdapter.MAX_COUNT_TO_DISPLAY_WHEN_COLLAPSED;
	private String mSql;
	private String[] mSelectionArgs;
	private boolean mExpanded;
	private String mTheme;

	/**
	 * Stored as a tag on each item row so that getView can tell item rows from the inflated "show
	 * more" row.
	 */
	private int mLayoutResId = R.layout.row_1or2lines_details; // default

	public ShowMoreCursorAdapter(Context context, String sql, Cursor c, boolean autoRequery) {
		super(context, R.layout.row_1or2lines_details, c, autoRequery);
		mSql = sql;
		mExpanded = false;
	}

	public void setExpanded(boolean expanded) {
		mExpanded = expanded;
	}

	public void setSelectionArgs(String[] selectionArgs) {
		mSelectionArgs = selectionArgs;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);

		final ViewHolder viewHolder = new ViewHolder();
		view.setTag(viewHolder);
		view.setTag(R.id.tag_layout_id, mLayoutResId);

		// Every view in the row tree is stored under its id; views sharing an id keep only the
		// last one visited, and views without an id all share View.NO_ID.
		new ViewWalker().walk(view, new ViewWalker.ViewVisitor() {
			@Override
			public void visit(View v) {
				viewHolder.put(v.getId(), v);
			}
		});

		if (mTheme != null) {
			ThemeUtil.applyCustomTheme(view, mTheme);
		}

		return view;
	}

	public void setTheme(String theme) {
		mTheme = theme;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		// The "show more" row is inflated fresh on every call and is never taken from convertView.
		if (isShowMoreVisible() && position == mMaxCountWhenCollapsed) {
			final Context context = parent.getContext();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.show_more, parent, false);

			TextView textView = (TextView) view.findViewById(R.id.title);
			// With 7 rows in the cursor and 3 shown, the text receives 4.
			textView.setText(context.getString(R.string.show_more_items, getCursor().getCount() - mMaxCountWhenCollapsed));

			// setOnClickListener
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// When mSql is null, the row always expands in place, whatever the row count.
					if (mSql != null && mCursor.getCount() > ShowMoreAdapter.COUNT_OPEN_NEW_SCREEN_IF_GREATER) {
						ShowMoreList_Activity.launchCursorList(view.getContext(), mSql, mSelectionArgs, ShowMoreCursorAdapter.this.getClass());
					} else {
						mExpanded = true;
						notifyDataSetChanged();
					}
				}
			});

			// apply theme
			ThemeUtil.applyCustomTheme(view, mTheme);

		} else {
			// don't reuse a recycled view inflated from a different layout
			if (convertView != null && !Integer.valueOf(mLayoutResId).equals(convertView.getTag(R.id.tag_layout_id))) {
				convertView = null;
			}

			view = super.getView(position, convertView, parent);
		}

		return view;
	}

	@Override
	public int getCount() {
		// With 7 rows and 3 shown, the count is 4, and index 3 is the "show more" row.
		return isShowMoreVisible() ? mMaxCountWhenCollapsed + 1 : super.getCount();
	}

	private boolean isShowMoreVisible() {
		final Cursor cursor = getCursor();
		// A null cursor or an already expanded adapter never shows the extra row, and the count
		// falls back to super.getCount().
		return !mExpanded && cursor != null && mMaxCountWhenCollapsed < cursor.getCount();
	}

	/**
	 * Maps view ids to child views that were found once in newView, so binding avoids repeated
	 * findViewById calls.
	 */
	public static class ViewHolder {
		private HashMap<Integer, View> mViewMap = new HashMap<Integer, View>();

		public View getView(int id) {
			return mViewMap.get(id);
		}

		public void put(int id, View view) {
			mViewMap.put(id, view);
		}
	}
}
