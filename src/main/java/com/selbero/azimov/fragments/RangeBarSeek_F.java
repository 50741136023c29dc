/*
 * Shows a draggable range bar from 0 to 24 and mirrors the chosen pair into a text label as "min -
 * max", updating during drags. The bar is built in code and appended to a container from the
 * inflated layout in onActivityCreated, after onCreateView has supplied the views it looks up.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.view.RangeSeekBar;

public class RangeBarSeek_F extends Azimov_F {

	public static final String TAG = RangeBarSeek_F.class.getSimpleName();

	/**
	 * Bar bounds; updateTimeRange also checks them so a widened label never leaves the 0 to 24
	 * range.
	 */
	private Integer minRange = Integer.valueOf(0);
	private Integer maxRange = Integer.valueOf(24);

	private TextView mTimeRange;

	public RangeBarSeek_F() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragments_rangebarseek, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mTimeRange = (TextView) getView().findViewById(R.id.timerange);
		// Create the seek bar programmatically and add it to the layout:
		RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(minRange,
				maxRange, getActivity());
		seekBar.setNotifyWhileDragging(true);
		seekBar
				.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
					@Override
					public void rangeSeekBarValuesChanged(Integer minValue,
							Integer maxValue) {
						updateTimeRange(minValue, maxValue);
					}
				});

		ViewGroup layout = (ViewGroup) getView().findViewById(R.id.rangebarseek);
		layout.addView(seekBar);

	}

	/**
	 * Update on seek change
	 * 
	 * @param minValue
	 * @param maxValue
	 */
	private void updateTimeRange(Integer minValue, Integer maxValue) {

		// When both thumbs sit on one value the label widens by one step: the minimum drops if it
		// is above minRange, otherwise the maximum rises. So 5 and 5 shows "4 - 5", 0 and 0 shows
		// "0 - 1", and 24 and 24 shows "23 - 24"; only the text changes, not the bar.
		if (minValue.equals(maxValue)) {
			if (minValue.intValue() > minRange) {
				minValue = minValue - 1;
			} else if (maxValue.intValue() < maxRange) {
				maxValue = maxValue + 1;
			}
		}
		mTimeRange.setText(minValue + " - " + maxValue);
	}
}
