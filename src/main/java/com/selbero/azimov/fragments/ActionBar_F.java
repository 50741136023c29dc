/*
 * A deprecated action bar fragment. It has an animated title image that opens Main when tapped, a
 * spinning activity indicator, a horizontal tab strip and a container for custom buttons.
 * onActivityCreated starts the title animation, then sets up the indicator, the tabs and the
 * custom buttons, in that order. Buttons passed to addButton before that call are placed in the
 * container. If there are none and the actionbar_hide_search flag is off, a default search button
 * is added. Tab selections go to the host activity when it implements
 * HorizontalTabsView.OnTabSelectedListener.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selbero.azimov.Main;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.view.HorizontalTabsView;

import java.util.HashSet;
import java.util.LinkedHashSet;

@Deprecated
public class ActionBar_F extends Azimov_F {
	public static final String TAG = "ActionBar_F";
	private AnimationDrawable mActivityIndicatorDrawable;
	private ImageView mActivityIndicatorImg;

	private HorizontalTabsView mTabView;

    /**
     * The LinkedHashSet keeps buttons in the order they were added and ignores the same view added
     * twice.
     */
    private HashSet<View> customViews = new LinkedHashSet<View>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_actionbar, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ImageView title_img = (ImageView) getView().findViewById(R.id.title_img);
		title_img.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Clicks",
						"Button", "Title click", 0);
				startActivity(new Intent(
						getActivity(), Main.class
						));
			}
		});

		// The title image's drawable must be an AnimationDrawable, or this cast fails.
		final AnimationDrawable progress_ = (AnimationDrawable) title_img.getDrawable();
		// Starting is posted to the view's message queue, so the animation begins after the
		// current setup step instead of inside it.
		title_img.post(new Runnable(){
			@Override
			public void run() {
				progress_.start();  //start animation
			}
		});

		// Adding activity indicator
		initActivityIndicator();

		// mTabView is null until this runs, so addTextTab and setTabsVisibility work only after
		// onActivityCreated.
		initTabs();

		initCustomView();
	}

	/**
	 * Adds a text-based tab to the Action Bar Fragment (TextView)
	 *
	 * @param tabId The tab Id that will be sent back to the Activity in the onTabSelected method
	 * @param text The displayed text on the tab
	 */
	public void addTextTab(int tabId, String text) {
		addTextTab(tabId, text, false);
	}

	/**
	 * Adds a text-based tab to the Action Bar Fragment (TextView)
	 *
	 * @param tabId The tab Id that will be sent back to the Activity in the onTabSelected method
	 * @param text The displayed text on the tab
	 * @param selected If this tab should be selected by default
	 */
	public void addTextTab(int tabId, String text, boolean selected) {
		mTabView.addTextTab(tabId, text, selected);
	}

	/**
	 *
	 * @param visibility
	 * {@link View#VISIBLE}, {@link View#INVISIBLE}, or {@link View#GONE}
	 */
	public void setTabsVisibility(int visibility) {
		mTabView.setVisibility(visibility);
	}

	protected void initTabs() {
		mTabView = (HorizontalTabsView) getView().findViewById(R.id.tabsLayout);

		Activity activity = getActivity();
		// instanceof is false for null, so the listener is attached only when the host activity
		// implements the tab listener interface.
		if (activity != null && activity instanceof HorizontalTabsView.OnTabSelectedListener) {
			mTabView.setOnTabSelectedListener((HorizontalTabsView.OnTabSelectedListener) activity);
		}
	}

	private void initActivityIndicator() {
		mActivityIndicatorImg = (ImageView) getView().findViewById(R.id.progress);
		// The spinner drawable is found by the resource name stored in actionbar_spinning_wheel,
		// and it must be an AnimationDrawable for the cast below.
		mActivityIndicatorImg.setImageResource(Android.getResourceId("drawable", getString(R.string.actionbar_spinning_wheel)));

		mActivityIndicatorDrawable = (AnimationDrawable) mActivityIndicatorImg.getDrawable();
	}

	@Override
	public void showActivityIndicator() {
		mActivityIndicatorImg.setVisibility(View.VISIBLE);
		// Made visible first, then the start is posted, so the animation runs on a view that is
		// already shown.
		mActivityIndicatorImg.post(new Runnable(){
			@Override
			public void run() {
				mActivityIndicatorDrawable.start();
			}
		});
	}

	@Override
	public void hideActivityIndicator() {
		mActivityIndicatorImg.post(new Runnable(){
			@Override
			public void run() {
				mActivityIndicatorDrawable.stop();
			}
		});
		// The view is hidden right away, while the posted stop runs later on the view's queue.
		mActivityIndicatorImg.setVisibility(View.GONE);
	}

	private void initCustomView() {
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.customViewContainer);
		ll.setVerticalGravity(Gravity.CENTER_VERTICAL);

		// The default search button is added only when no custom views were
		// added and the hide search config is off
		if (customViews.size() == 0 && !getResources().getBoolean(R.bool.actionbar_hide_search)) {
			addSearchButton();
		}
		// The container's visibility is set only when there are buttons; otherwise it keeps the
		// layout's default.
		if(customViews.size() > 0) {
			for(View customView : customViews) {
				ll.addView(customView);
			}
			ll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes every child of the container, including buttons placed by initCustomView, and shows
	 * the container only when view is non-null.
	 */
	@Deprecated
    public void setCustomView(View view) {
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.customViewContainer);
        ll.removeAllViews();
		if (view != null) {
            ll.addView(view);
            ll.setVisibility(View.VISIBLE);
		} else {
			ll.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the global Model.CONTEXT rather than the fragment's activity, so it can be called
	 * before the fragment is attached; the width comes from the header_button_width dimension.
	 */
	public static Button createTextButton(int textId) {
	    Button b = new Button(Model.CONTEXT);
	    b.setLayoutParams(new ViewGroup.LayoutParams(Model.CONTEXT.getResources().getDimensionPixelSize(R.dimen.header_button_width), ViewGroup.LayoutParams.WRAP_CONTENT));
        b.setBackgroundResource(R.drawable.btn_square);
        b.setText(Model.CONTEXT.getString(textId));
        b.setTextColor(Model.CONTEXT.getResources().getColor(R.color.actionbar_text));
        b.setTypeface(null, Typeface.BOLD);

        return b;
    }

    /**
     * Only stores the view; it appears on screen only if added before onActivityCreated runs
     * initCustomView.
     */
    public void addButton(View b) {
        customViews.add(b);
    }

    public static ImageButton createImageButton(int drawableId) {
        ImageButton b = new ImageButton(Model.CONTEXT);
        b.setLayoutParams(new ViewGroup.LayoutParams(Model.CONTEXT.getResources().getDimensionPixelSize(R.dimen.header_button_width), ViewGroup.LayoutParams.WRAP_CONTENT));
        b.setBackgroundResource(R.drawable.btn_square);
        b.setImageResource(drawableId);

        return b;
    }

    /**
     * Goes through addButton, so the same timing rule applies, and the click is logged before the
     * search screen opens.
     */
    public void addSearchButton(){
    	ImageButton b = createImageButton(R.drawable.ic_btn_search);
    	b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Clicks","Button", "Search", 0);
				launchSearchScreen();
			}
		});
    	addButton(b);
    }

	/**
	 * Passes the search request to the host activity's onSearchRequested.
	 */
	protected void launchSearchScreen() {
		getActivity().onSearchRequested();
	}


}
