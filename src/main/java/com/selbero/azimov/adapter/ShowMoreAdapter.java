/*
 * Wraps LineBarAdapter so that a long list first shows only a few rows followed by a "view all"
 * row. While collapsed, getCount, getItemViewType and getViewTypeCount all depend on
 * toDisplayShowMore, so the extra row sits at index mMaxCountToDisplayWhenCollapsed. Tapping that
 * row either opens the full list in ShowMoreList_Activity or sets mExpanded and refreshes, after
 * which every item shows. Nothing in the adapter sets mExpanded back to false.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbero.azimov.ShowMoreList_Activity;
import com.selbero.azimov.util.ThemeUtil;
import com.selbero.azimov.view.LineButton;

import java.util.List;

public class ShowMoreAdapter extends LineBarAdapter {

	public static final int MAX_COUNT_TO_DISPLAY_WHEN_COLLAPSED = 3;
	public static final int COUNT_OPEN_NEW_SCREEN_IF_GREATER = 10;

	/**
	 * Returned by getItemViewType, which list views expect to lie below getViewTypeCount.
	 */
	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_VIEW_ALL = 1;

	private boolean mExpanded;
	private int mShowMoreIconResId;
	private int mShowMoreTitleResId;
	private int mShowMoreSubtitleResId;
	private int mMaxCountToDisplayWhenCollapsed;
	private int mCountOpenNewScreenIfGreater;

	public ShowMoreAdapter() {
		// All three resource ids are 0, and toDisplayShowMore needs at least one of them above 0,
		// so this constructor never shows the "view all" row.
		this(0, 0, 0);
	}

	public ShowMoreAdapter(int showMoreIconResId, int showMoreTitleResId, int showMoreSubTitleResId) {
		this(showMoreIconResId, showMoreTitleResId, showMoreSubTitleResId, MAX_COUNT_TO_DISPLAY_WHEN_COLLAPSED, COUNT_OPEN_NEW_SCREEN_IF_GREATER);
	}

	public ShowMoreAdapter(int showMoreIconResId, int showMoreTitleResId, int showMoreSubTitleResId, int maxCountToDisplayWhenCollapsed, int countOpenNewScreenIfGreater) {
		mShowMoreIconResId = showMoreIconResId;
		mShowMoreTitleResId = showMoreTitleResId;
		mShowMoreSubtitleResId = showMoreSubTitleResId;

		mMaxCountToDisplayWhenCollapsed = maxCountToDisplayWhenCollapsed;
		mCountOpenNewScreenIfGreater = countOpenNewScreenIfGreater;

		setDefaultIconRes(mShowMoreIconResId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View view = null;
		final List<LineBarItem> items;
		String title;
		String subTitle = null;
		Context context;

		switch (getItemViewType(position)) {
		case VIEW_TYPE_ITEM:
			view = super.getView(position, convertView, viewGroup);
			break;

		case VIEW_TYPE_VIEW_ALL:
			view = new LineButton(viewGroup.getContext());

			final LineButton lb = (LineButton) view;
			ImageView iconView = lb.getIconView();

			// A resource id of 0 or less counts as "none" here and in the title and subtitle
			// checks below.
			if (mShowMoreIconResId > 0) {
				iconView.setImageResource(mShowMoreIconResId);
			} else {
				iconView.setImageBitmap(null);
			}

			context = view.getContext();

			ThemeUtil.applyCustomTheme(view, getTheme());

			items = getItems();

			if (mShowMoreTitleResId > 0) {
				// The format argument is the number of hidden items: with 8 items and 3 shown, the
				// title receives 5.
				title = context.getString(mShowMoreTitleResId, items.size() - mMaxCountToDisplayWhenCollapsed);
			} else {
				title = null;
			}

			lb.setTitle(title);
			lb.setSubTitle(mShowMoreSubtitleResId > 0 ? context.getString(mShowMoreSubtitleResId) : subTitle);
			lb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With the default threshold of 10, a list of 11 items opens a new screen,
					// while a list of 8 expands in place.
					if (items.size() > mCountOpenNewScreenIfGreater) {
						ShowMoreList_Activity.launchArrayList(view.getContext(), items);
					} else {
						mExpanded = true;
						notifyDataSetChanged();
					}
				}
			});

			break;
		}

		return view;
	}

	@Override
	public int getCount() {
		// With 8 items and 3 shown, the count is 4: indexes 0 to 2 are items and index 3 is the
		// "view all" row.
		return toDisplayShowMore() ? mMaxCountToDisplayWhenCollapsed + 1 : super.getCount();
	}

	public boolean toDisplayShowMore() {
		return !mExpanded && super.getCount() > mMaxCountToDisplayWhenCollapsed && (mShowMoreIconResId > 0 || mShowMoreTitleResId > 0 || mShowMoreSubtitleResId > 0);
	}

	@Override
	public int getItemViewType(int position) {
		// Only the row at index mMaxCountToDisplayWhenCollapsed ever asks for this, because
		// getCount stops at that index while collapsed.
		return toDisplayShowMore() && position >= mMaxCountToDisplayWhenCollapsed ? VIEW_TYPE_VIEW_ALL : VIEW_TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types exist only while collapsed, which stops the list from recycling the "view
		// all" button as an item row.
		return toDisplayShowMore() ? 2 : 1;
	}
}
