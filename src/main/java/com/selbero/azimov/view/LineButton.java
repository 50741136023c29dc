/*
 * Builds a clickable list-row view from the row_1or2lines_details layout, with a thumbnail, title,
 * optional HTML subtitle, optional distance and a favorite marker. Click handling is two-level:
 * init registers this view as the framework listener, and the overridden setOnClickListener only
 * stores the caller's listener. onClick then forwards to that listener, or else opens mLink with
 * an ACTION_VIEW intent. Fetching the icon or favorite view makes it visible again. Setting the
 * row GONE also collapses the inner heights.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Android;

public class LineButton extends RelativeLayout implements View.OnClickListener {

	private View mFavorite;
	private TextView mTitle;
	private TextView mSubTitle;
	private TextView mDistance;

	private String mLink;

	/**
	 * Caller's listener, kept apart from the framework's listener slot, which always stays pointed
	 * at this view.
	 */
	private OnClickListener mClickListener;
	private ImageView mIcon;

	public LineButton(Context context) {
		super(context);
		init(context);
	}

	public LineButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The layout is inflated into this view as parent, so it must come before the findViewById
		// calls below, which look up its children.
		View.inflate(context, R.layout.row_1or2lines_details, this);
		mIcon = (ImageView) this.findViewById(R.id.thumbnail);
		mTitle = (TextView) this.findViewById(R.id.title);
		mSubTitle = (TextView) this.findViewById(R.id.subtitle);
		mFavorite = this.findViewById(R.id.favorite);
		mDistance = (TextView) this.findViewById(R.id.distance);
		this.setClickable(true);
		this.setBackgroundResource(android.R.drawable.list_selector_background);
		// super set
		super.setOnClickListener(this);
	}
	
	public void changeLayoutHeight(Context context, int height) {
		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.layout);
		// height is in dp and converted to pixels before being written into the existing layout
		// params.
		layout.getLayoutParams().height = Android.dpToPixel(context, height);
	}
	
	public void changeIconSize(Context context, double percentage) {
		// getDimension returns pixels, so with a 60px row height and percentage 0.5 the icon
		// becomes a 30px square.
		int size = (int) (getResources().getDimension(R.dimen.row_content_height) * percentage);
		RelativeLayout.LayoutParams params = new LayoutParams(size, size);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// Left margin 6dp and right margin 2dp, each converted to pixels, with none above or
		// below.
		params.setMargins(Android.dpToPixel(context, 6), 0, Android.dpToPixel(context, 2), 0);
		mIcon.setLayoutParams(params);
	}
	
	public void hideIcon() {
		mIcon.setVisibility(GONE);
	}
	
	public void hideFavorite() {
		mFavorite.setVisibility(GONE);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setSubTitle(String subtitle) {
		// Null or empty hides the subtitle; otherwise the text is parsed as HTML.
		if (!TextUtils.isEmpty(subtitle)) {
			mSubTitle.setVisibility(VISIBLE);
			mSubTitle.setText(Html.fromHtml(subtitle));
		} else {
			mSubTitle.setVisibility(GONE);
		}
	}

	public void setDistance(String distance) {
		if (!TextUtils.isEmpty(distance)) {
			mDistance.setVisibility(VISIBLE);
		} else {
			mDistance.setVisibility(GONE);
		}
		// The text is written even when empty, so a cleared distance does not keep its old value.
		mDistance.setText(distance);
	}

	public ImageView getIconView() {
		// Handing out the icon re-shows it, undoing hideIcon, so a caller filling the image always
		// gets a visible view.
		mIcon.setVisibility(VISIBLE);
		return mIcon;
	}

	public View getFavoriteView() {
		mFavorite.setVisibility(VISIBLE);
		return mFavorite;
	}

	public void setLink(String link) {
		mLink = link;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mClickListener = l;
	}

	@Override
	public void onClick(View v) {
		// An explicit listener takes precedence over the link; with neither set, a click does
		// nothing.
		if (mClickListener != null) {
			mClickListener.onClick(v);
		} else if (mLink != null) {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLink)));
		}
	}
	
	public String getTitle() {
		return (String) mTitle.getText();
	}
	
	public String getSubtitle() {
		// toString is needed because setSubTitle stores the Spanned result of Html.fromHtml rather
		// than a String.
		return mSubTitle.getText().toString();
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Only GONE collapses the children; VISIBLE or INVISIBLE pass through to super without
		// touching the inner heights or the title text.
		if (visibility == View.GONE) {
			RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.layout);
			layout.getLayoutParams().height = 0;
			mTitle.setVisibility(visibility);
			mTitle.setText(null);
			mTitle.setHeight(0);
			mTitle.getLayoutParams().height = 0;
			mSubTitle.setHeight(0);
			mSubTitle.getLayoutParams().height = 0;
			mIcon.setVisibility(visibility);
			mIcon.getLayoutParams().height = 0;
			this.findViewById(R.id.favorite_separator).getLayoutParams().height = 0;
			this.findViewById(R.id.favorite).getLayoutParams().height = 0;
		}
	}
}
