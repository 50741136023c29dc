/*
 * Renders a five-button footer tab bar and launches the activity bound to each tab. Labels come
 * from the Settings keys INFO_tab_name_1 to INFO_tab_name_5. Target class names come from the
 * footer_tabs_classname string array, where entry N-1 belongs to button footer_N. A click logs a
 * page view and calls tab_clicked, which starts the target with the clicked button's id under
 * KEY_POSITION. When a fragment is created with that id in its arguments, onActivityCreated
 * highlights that button, and the static helpers use the same array to map an activity name to its
 * tab id or class.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.selbero.azimov.Main;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Android;

public class FooterTabbar_F extends Azimov_F {

	/**
	 * Extra and argument key that carries a footer button's view id. It is prefixed with this
	 * class's canonical name so it cannot clash with other extras.
	 */
	public final static String KEY_POSITION = FooterTabbar_F.class
			.getCanonicalName() + ".KEY_POSITION";
	/**
	 * These fields are static, so every instance shares them. Each onActivityCreated overwrites
	 * both with the button id whose array entry names the map or favorites activity, falling back
	 * to footer_3 and footer_5.
	 */
	public static int footerMap = R.id.footer_3;
	public static int footerFavorite = R.id.footer_5;

	public final static int NO_TAB_POSITION = -1;

	/**
	 * Holds a view id such as R.id.footer_2, not an index. With NO_TAB_POSITION, no button is
	 * highlighted.
	 */
	private int tabPosition = NO_TAB_POSITION;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_footer_tabbar, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments survive fragment recreation, so the selected tab is restored from them rather
		// than from saved state.
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(KEY_POSITION)) {
				tabPosition = getArguments().getInt(KEY_POSITION);
			}
		}

		footerMap = getTabIdByName(getActivity(), "Places_GMap_Activity",
				R.id.footer_3);
		footerFavorite = getTabIdByName(getActivity(), "Favorites_Activity",
				R.id.footer_5);

		Button footer_1 = (Button) getView().findViewById(R.id.footer_1);
		// The label is also the analytics page name: a label of Map is tracked as ViewMap.
		final String info_tab_name_1 = Settings.getString("INFO_tab_name_1");
		footer_1.setText(info_tab_name_1);
		footer_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils
						.getInstance(getActivity().getApplicationContext())
						.trackPageView("View" + info_tab_name_1);
				tab_clicked(R.id.footer_1);
			}
		});

		Button footer_2 = (Button) getView().findViewById(R.id.footer_2);
		final String info_tab_name_2 = Settings.getString("INFO_tab_name_2");
		footer_2.setText(info_tab_name_2);
		footer_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils
						.getInstance(getActivity().getApplicationContext())
						.trackPageView("View" + info_tab_name_2);
				tab_clicked(R.id.footer_2);
			}
		});

		Button footer_3 = (Button) getView().findViewById(R.id.footer_3);
		final String info_tab_name_3 = Settings.getString("INFO_tab_name_3");
		footer_3.setText(info_tab_name_3);
		footer_3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils
						.getInstance(getActivity().getApplicationContext())
						.trackPageView("View" + info_tab_name_3);
				tab_clicked(R.id.footer_3);
			}
		});

		Button footer_4 = (Button) getView().findViewById(R.id.footer_4);
		final String info_tab_name_4 = Settings.getString("INFO_tab_name_4");
		footer_4.setText(info_tab_name_4);
		footer_4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils
						.getInstance(getActivity().getApplicationContext())
						.trackPageView("View" + info_tab_name_4);
				tab_clicked(R.id.footer_4);
			}
		});

		Button footer_5 = (Button) getView().findViewById(R.id.footer_5);
		final String info_tab_name_5 = Settings.getString("INFO_tab_name_5");
		footer_5.setText(info_tab_name_5);
		footer_5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsUtils
						.getInstance(getActivity().getApplicationContext())
						.trackPageView("View" + info_tab_name_5);
				tab_clicked(R.id.footer_5);
			}
		});

		// set tab selected
		if (tabPosition != NO_TAB_POSITION) {
			((Button) getView().findViewById(tabPosition)).setTextAppearance(
					getActivity(), R.style.footer_text_selected);
			// findViewById(tabPosition) must resolve to a Button in this layout. That holds when
			// the value came from tab_clicked, and the button then gets both the selected text
			// style and the active tab background.
			getView().findViewById(tabPosition).setBackgroundResource(
					R.drawable.footer_tab_active);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// tabPosition is not written here; it is read back from the arguments on recreation.
		super.onSaveInstanceState(outState);
	}

	/**
	 * Retrieves the Tab ID associated with a specific Activity, or
	 * defaultId if no footer tab launches it.
	 */
	public static int getTabIdByName(final Context ctx,
			final String activityName, final int defaultId) {
		// Example: if the third array entry ends in ".Places_GMap_Activity", it matches at i = 2
		// and the id named footer_3 is returned. The dot in the suffix test keeps a longer name
		// ending in the same text from matching. The first match wins, and no match returns
		// defaultId.
		int tabId = defaultId;
		// find the footer position whose class matches the activity
		final String[] footerTabsClassName = ctx.getResources()
				.getStringArray(R.array.footer_tabs_classname);
		for (int i = 0; i < footerTabsClassName.length; ++i) {
			if (footerTabsClassName[i].equals(activityName)
					|| footerTabsClassName[i]
							.endsWith("." + activityName)) {
				tabId = Android.getResourceId("id", "footer_"
						+ (i + 1));
				break;
			}
		}
		return tabId;
	}

	/**
	 * Retrieves the class belonging to the favorite.
	 */
	public static Class<?> getFavoriteClass(final Context mCtx) {
		return getTabClassByName(mCtx, "Favorites_Activity");
	}

	/**
	 * Retrieves the class belonging to the map.
	 */
	public static Class<?> getMapClass(final Context mCtx) {
		return getTabClassByName(mCtx, "Places_GMap_Activity");
	}

	/**
	 * Retrieves the footer tab class whose name ends with the given name.
	 */
	private static Class<?> getTabClassByName(final Context mCtx,
			String className) {
		// Unlike getTabIdByName, this is a plain suffix test without a dot, and the loop keeps the
		// last matching entry rather than the first. When nothing matches, the bare name itself is
		// handed to Android.getClassFromString.
		final String[] footerTabsName = mCtx.getResources().getStringArray(
				R.array.footer_tabs_classname);
		for (final String tabName : footerTabsName) {
			if (tabName.endsWith(className)) {
				className = tabName;
			}
		}
		return Android.getClassFromString(className);
	}

	/**
	 * Button ids footer_1 to footer_5 map to array indices 0 to 4, and any other id launches Main.
	 * The array must hold at least five entries, or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected void tab_clicked(int tabId) {
		Class<?> classToLaunch;
		if (tabId == R.id.footer_1) {
			classToLaunch = Android.getClassFromString(getResources()
					.getStringArray(R.array.footer_tabs_classname)[0]);
		} else if (tabId == R.id.footer_2) {
			classToLaunch = Android.getClassFromString(getResources()
					.getStringArray(R.array.footer_tabs_classname)[1]);
		} else if (tabId == R.id.footer_3) {
			classToLaunch = Android.getClassFromString(getResources()
					.getStringArray(R.array.footer_tabs_classname)[2]);
		} else if (tabId == R.id.footer_4) {
			classToLaunch = Android.getClassFromString(getResources()
					.getStringArray(R.array.footer_tabs_classname)[3]);
		} else if (tabId == R.id.footer_5) {
			classToLaunch = Android.getClassFromString(getResources()
					.getStringArray(R.array.footer_tabs_classname)[4]);
		} else {
			classToLaunch = Main.class;
		}
		Intent intent = new Intent(getActivity(), classToLaunch);
		// Passes the clicked button id, the value onActivityCreated expects under KEY_POSITION, so
		// the launched screen can highlight this tab.
		intent.putExtra(KEY_POSITION, tabId);
		// CLEAR_TOP with SINGLE_TOP reuses an instance of the target already on the back stack.
		// The activities above it are finished, and this intent reaches it through onNewIntent
		// instead of a new instance being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
