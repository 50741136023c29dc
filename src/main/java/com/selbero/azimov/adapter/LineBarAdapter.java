/*
 * Holds an in-memory list of LineBarItem entries and renders each as a LineButton. setItems,
 * addItem and removeItem each call notifyDataSetChanged after changing the list. getView tags
 * every row with its position and item, and fills in the title, subtitle, link and distance. It
 * applies the optional theme's icon background and picks the icon from the item's resource, the
 * adapter default or the item's URL. LineBarItem is also Parcelable for its icon URL, title,
 * subtitle and link.
 */
package com.selbero.azimov.adapter;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ThemeUtil;
import com.selbero.azimov.view.LineButton;

import java.util.ArrayList;
import java.util.List;

public class LineBarAdapter extends BaseAdapter {

    /**
     * Optional theme; when null, getView leaves the icon background untouched.
     */
    private ThemeUtil.CustomTheme mTheme = null;

    public void setTheme(ThemeUtil.CustomTheme theme) {
        mTheme = theme;
    }

    public static class LineBarItem implements Parcelable {
        public String iconUrl;
        public String title;
        public String subtitle;
        public String link;
        public String distance;
        public Bundle extras;
        /**
         * A value of 0 or less means no icon resource; getView then falls back to the default or
         * the URL.
         */
        public int iconRes;

        public LineBarItem(String _title, String _subtitle, String _iconUrl,
                String _link) {
            this.title = _title;
            this.subtitle = _subtitle;
            this.iconUrl = _iconUrl;
            this.link = _link;
        }

        public LineBarItem(String _title, String _subtitle, int _iconRes,
                String _link) {
            this.title = _title;
            this.subtitle = _subtitle;
            this.iconRes = _iconRes;
            this.link = _link;
        }

        public LineBarItem() {
        }

        /**
         * Reads the four strings in the same order that writeToParcel writes them; the two must
         * change together.
         */
        public LineBarItem(Parcel parcel) {
            this.iconUrl = parcel.readString();
            this.title = parcel.readString();
            this.subtitle = parcel.readString();
            this.link = parcel.readString();
        }

        public static final Parcelable.Creator<LineBarItem> CREATOR = new Creator<LineBarItem>() {
            public LineBarItem createFromParcel(Parcel in) {
                return new LineBarItem(in);
            }

            public LineBarItem[] newArray(int size) {
                return new LineBarItem[size];
            }
        };

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flag) {
            parcel.writeString(this.iconUrl);
            parcel.writeString(this.title);
            parcel.writeString(this.subtitle);
            parcel.writeString(this.link);
        }
    }

    protected int mDefaultIconRes = 0;

    protected void setDefaultIconRes(int resid) {
        mDefaultIconRes = resid;
    }

    private ArrayList<LineBarItem> mLineBarItems = new ArrayList<LineBarItem>();

    /**
     * This returns the backing list itself, so a caller who changes it must call
     * notifyDataSetChanged.
     */
    public List<LineBarItem> getItems() {
        return mLineBarItems;
    }

    @Override
    public int getCount() {
        return mLineBarItems.size();
    }

    @Override
    public Object getItem(int pos) {
        return mLineBarItems.get(pos);
    }

    public ThemeUtil.CustomTheme getTheme() {
        return mTheme;
    }

    @Override
    public long getItemId(int pos) {
        final Object obj = getItem(pos);
        // The id is the item's hashCode, so two rows holding the same object share an id; a null
        // entry gets 0.
        return obj == null ? 0 : obj.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LineButton lb;
        // Only a recycled LineButton is reused; any other recycled view is ignored and a new
        // button is made.
        if (!(convertView instanceof LineButton)) {
            lb = new LineButton(parent.getContext());
        } else {
            lb = (LineButton) convertView;
        }
        // The position and item tags are what click handlers read back, e.g.
        // LineBarWithHeaderAdapter's listener.
        lb.setTag(R.id.tag_view_position, position);

        ImageView iconView = lb.getIconView();
        if (mTheme != null) {
            iconView.setBackgroundColor(mTheme.iconBackgroundColor);
        }

        LineBarItem info = (LineBarItem) getItem(position);

        lb.setTag(R.id.tag_linebaritem, info);

        lb.setTitle(info.title);
        lb.setSubTitle(info.subtitle);
        lb.setLink(info.link);

        // Icon priority: the item's resource, then the adapter default; with neither, the icon is
        // cleared, and it is hidden when there is no URL either.
        if (info.iconRes > 0) {
            iconView.setImageResource(info.iconRes);
        } else if (mDefaultIconRes > 0) {
            iconView.setImageResource(mDefaultIconRes);
        } else {
            iconView.setImageBitmap(null);
            if (TextUtils.isEmpty(info.iconUrl)) {
                lb.hideIcon();
            }
        }

        // This runs after the resource choice above, so an item with both a resource and a URL
        // first gets the resource and then has populateImageView applied for the URL.
        if (!TextUtils.isEmpty(info.iconUrl)) {
            ImageUtil.populateImageView(iconView, info.iconUrl);
        }

        lb.setDistance(info.distance);
        // The favourite view is hidden on every bind; a subclass that wants it must show it again
        // after calling this.
        lb.hideFavorite();

        return lb;
    }

    public void setItems(List<LineBarItem> items) {
        // The elements are copied into the adapter's own list, so later changes to the passed list
        // are not seen.
        mLineBarItems.clear();
        mLineBarItems.addAll(items);
        notifyDataSetChanged();
    }

    public void removeItem(LineBarItem item) {
        // Removal uses equals, which LineBarItem does not override, so only the same instance is
        // removed; an absent item changes nothing but still triggers a notify.
        mLineBarItems.remove(item);
        notifyDataSetChanged();
    }

    public void addItem(LineBarItem item) {
        mLineBarItems.add(item);
        notifyDataSetChanged();
    }

}
