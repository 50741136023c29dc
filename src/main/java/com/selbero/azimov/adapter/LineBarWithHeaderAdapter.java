/*
 * Shifts a LineBarAdapter's rows down by one to put a disabled header at position 0, and routes
 * row clicks to an abstract onItemClick. getCount, isEnabled, getItem and getView all translate
 * adapter positions, with position 0 meaning the header. Item rows are rendered by the parent's
 * getView, which resolves the item through this class's getItem. Each item row then gets the
 * shared click listener and a favourite view shown or hidden by configureFavButton.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.view.LineButton;

/**
 * A LineBarAdapter that inserts a header/separator view at position 0
 * 
 *
 */
public abstract class LineBarWithHeaderAdapter extends LineBarAdapter {
    /**
     * The view type ids are supplied by the caller: the first is for position 0, the second for
     * every item row.
     */
    protected int mHeaderViewItemType;
    protected int mItemViewItemType;

    public LineBarWithHeaderAdapter(int headerViewItemType, int itemViewItemType){
        mHeaderViewItemType = headerViewItemType;
        mItemViewItemType = itemViewItemType;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // No header is shown for an empty list; with 3 items the count is 4, and position 1 shows
        // item 0.
        if (count == 0) {
            return 0;
        }
        return count + 1;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position == 0)
            return false;
        return super.isEnabled(position - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? mHeaderViewItemType : mItemViewItemType;
    }

    @Override
    public Object getItem(int i) {
        // Position 0 gets a new placeholder Object on each call, since the header has no item.
        return i == 0 ? new Object() : super.getItem(i - 1);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (i == 0) {
            return (getHeaderView(i, convertView, viewGroup));
        } else {
            return (getItemView(i, convertView, viewGroup));
        }
    }

    protected View getItemView(int i, View convertView, ViewGroup viewGroup) {
        // i is passed unshifted because the parent's getView calls the overridden getItem, which
        // subtracts one. The row's position tag is therefore i, which counts the header.
        View itemView = super.getView(i, convertView, viewGroup);
        itemView.setOnClickListener(mOnClickListener);

        LineButton lb = (LineButton) itemView;

        View favView = lb.getFavoriteView();

        if (configureFavButton(favView))
            favView.setVisibility(View.VISIBLE);
        else
            favView.setVisibility(View.GONE);

        return itemView;
    }

    protected View getHeaderView(int i, View convertView, ViewGroup viewGroup) {

        View view = convertView;
        // A header is reused only when the recycled view is a LineBarHeaderView. Otherwise a new
        // one is built with a 1 px divider, a 10 dp spacer and the title view.
        if (view == null
                || !(view instanceof LineBarHeaderView)) {
            // not able to reuse, create new
            final Context context = viewGroup.getContext();
            final LayoutInflater inflater = LayoutInflater.from(context);

            view = new LineBarHeaderView(context);

            View aboveDivider = new View(context);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);

            aboveDivider.setLayoutParams(params);
            aboveDivider.setBackgroundResource(R.color.divider_line);
            ((LineBarHeaderView) view).addView(aboveDivider);

            View sep = new View(context);
            params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToPixel(
                    context, 10));
            sep.setLayoutParams(params);
            sep.setBackgroundResource(R.color.divider_space_line);
            ((LineBarHeaderView) view).addView(sep);

            TextView tv = (TextView) inflater.inflate(
                    R.layout.details_separator, null);
            tv.setText(getHeaderTitle());
            // The id lets the lookup below find the title on both new and reused headers.
            tv.setId(R.id.title);

            if(getTheme() != null){
                tv.setBackgroundColor(getTheme().iconBackgroundColor);
            }


            ((LineBarHeaderView) view).addView(tv);
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        // The title is set on every call, so a reused header shows the current getHeaderTitle
        // value.
        title.setText(getHeaderTitle());

        return view;
    }

    public abstract String getHeaderTitle();

    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both tags come from LineBarAdapter.getView; pos counts the header, so the first item
            // arrives as pos 1.
            int pos = (Integer) v.getTag(R.id.tag_view_position);
            LineBarItem item = (LineBarItem) v.getTag(R.id.tag_linebaritem);

            onItemClick(v, item, pos);
        }
    };

    public abstract void onItemClick(View v, LineBarItem item, int pos);

    /**
     * Returning true makes the favourite view visible after this method has configured it; the
     * default keeps it hidden.
     */
    public boolean configureFavButton(View favView){
        return false;
    }

    public static class LineBarHeaderView extends LinearLayout {

        public LineBarHeaderView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
        }
    }
}
