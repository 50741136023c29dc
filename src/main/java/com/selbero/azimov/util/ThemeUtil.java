/*
 * Turns a theme name into three styling values read from a matching event-detail style, then
 * paints them onto views in a layout. getCustomTheme resolves the style and reads the icon colour,
 * header background and section separator background. applyCustomTheme either takes those values
 * directly or resolves them first from a name, then hands a visitor to ViewWalker that restyles
 * children by their id.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import com.selbero.azimov.R;

public class ThemeUtil {
	/**
	 * Accepted theme names; any other string, including null, selects the default event-detail
	 * style.
	 */
	public static final String OLYTORCH = "olytorch";
	public static final String PARATORCH = "paratorch";
	public static final String BLUE = "blue";
	public static final String ORANGE = "orange";
	public static final String PINK = "pink";
	public static final String PURPLE = "purple";
	public static final String FESTIVAL = "festival";
	public static final String JOININ = "joinin";

	public static class CustomTheme {
		public int iconBackgroundColor;
		public int headerBackgroundResId;
		public int sectionSeparatorBackgroundResId;
	}

	public static CustomTheme getCustomTheme(Context ctx, String theme) {
		final int[] attrs = {
				R.attr.icon_background_color,
				R.attr.header_background,
				R.attr.section_separator_background
		};
		// These indices must follow the order of attrs, because obtainStyledAttributes returns
		// values in that order.
		final int iconBackgroundColorIndex = 0;
		final int headerBackgroundIndex = 1;
		final int sectionSeparatorBackgroundIndex = 2;
		int themeResId = R.style.event_detail_default;
		// The constant is the receiver of equals, so a null theme falls through to
		// event_detail_default.
		if (BLUE.equals(theme)) {
			themeResId = R.style.event_detail_blue;
		} else if (ORANGE.equals(theme)) {
			themeResId = R.style.event_detail_orange;
		} else if (PINK.equals(theme)) {
			themeResId = R.style.event_detail_pink;
		} else if (PURPLE.equals(theme)) {
			themeResId = R.style.event_detail_purple;
		} else if (OLYTORCH.equals(theme)) {
			themeResId = R.style.event_detail_olytorch;
		} else if (PARATORCH.equals(theme)) {
			themeResId = R.style.event_detail_paratorch;
		} else if (FESTIVAL.equals(theme)) {
			themeResId = R.style.event_detail_festival;
		} else if (JOININ.equals(theme)) {
			themeResId = R.style.event_detail_joinin;
		}
		TypedArray ta = ctx.getTheme().obtainStyledAttributes(themeResId, attrs);
		CustomTheme ct = new CustomTheme();
		// Fallbacks apply when the style does not define an attribute; 0x000000 as an ARGB int has
		// zero alpha, so the icon background becomes transparent.
		ct.iconBackgroundColor = ta.getColor(iconBackgroundColorIndex, 0x000000);
		ct.headerBackgroundResId = ta.getResourceId(headerBackgroundIndex, R.drawable.details_table_header_background_default);
		ct.sectionSeparatorBackgroundResId = ta.getResourceId(sectionSeparatorBackgroundIndex, R.drawable.details_table_section_separator_default);
		// Recycling hands the TypedArray back to the framework, so every value must be read into
		// ct before this call.
		ta.recycle();
		return ct;
	}

	public static void applyCustomTheme(final View v, String theme) {
		final CustomTheme ct = getCustomTheme(v.getContext(), theme);
		applyCustomTheme(v, ct);
	}

	public static void applyCustomTheme(final View v, final CustomTheme ct) {
		// A null view or theme leaves everything unchanged.
		if (v != null && ct != null) {
			ViewWalker vw = new ViewWalker();
			ViewWalker.ViewVisitor vv = new ViewWalker.ViewVisitor() {
				
				@Override
				public void visit(final View child) {
					// Thumbnail and icon share one colour, while separator and header get drawable
					// resources; children with any other id are left as they are.
					int id = child.getId();
					if (id == R.id.thumbnail || id == R.id.icon) {
						child.setBackgroundColor(ct.iconBackgroundColor);
					} else if (id == R.id.section_separator) {
						child.setBackgroundResource(ct.sectionSeparatorBackgroundResId);
					} else if (id == R.id.header) {
						child.setBackgroundResource(ct.headerBackgroundResId);
					}
				}
			};
			vw.walk(v, vv);
		}
	}
}
