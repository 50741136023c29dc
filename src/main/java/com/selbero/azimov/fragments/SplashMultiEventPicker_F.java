/*
 * Runs the splash screen and, when enabled, a one-time choice between two optional toggles that is
 * saved in Prefs under multievent_pid. If the CONFIG_multi_db_picker resource is false or a choice
 * is already stored, the host is told at once that the splash is done. Otherwise the logo fades
 * out after 1.5 s and the picker fades in. The Continue button stores one of four values, one for
 * each combination of the toggles, and then notifies the host, which must implement
 * OnSplashListener.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;

import java.util.TimerTask;

public class SplashMultiEventPicker_F extends Azimov_F {

	public interface OnSplashListener {
		public void OnSplashCompleted();
	}
	
	private OnSplashListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_splash, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!getResources().getBoolean(R.bool.CONFIG_multi_db_picker)
				|| Prefs.getInstance(getActivity()).contains("multievent_pid")){
				mListener.OnSplashCompleted();
		} else {
			// The TimerTask runs on the timer's thread, so the logo fade is posted to the UI
			// thread; the activity check skips it if the fragment was detached or its activity is
			// finishing within the 1500 ms.
			Model.TIMER.schedule(new TimerTask() {
				
				@Override
				public void run() {
					Activity activity = getActivity();
					if(activity != null && !activity.isFinishing()){
						activity.runOnUiThread(new Runnable() {
							
							public void run() {
								hideLogo();
							}
						});
					}
				}
			}, 1500);
		}
		
		final View torchBtn = getView().findViewById(R.id.splash_torch_btn);
		torchBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Each toggle keeps its state only in the view's selected flag, which the Continue
				// handler reads.
				v.setSelected(!v.isSelected());
			}
		});
		
		final View paralympicBtn = getView().findViewById(R.id.splash_paralympic_btn);
		paralympicBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
			}
		});
		
		View continueBtn = getView().findViewById(R.id.splash_continue_btn);
		continueBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				boolean torch = torchBtn.isSelected();
				boolean paralympic = paralympicBtn.isSelected();
				
				// Every combination of the two toggles writes a value, so a stored choice exists
				// after Continue and the next launch skips the picker.
				if(torch && paralympic){
					Prefs.getInstance(getActivity()).put(
							"multievent_pid", 
							"locog_olymp_paral_torch");
				} else if(torch && !paralympic){
					Prefs.getInstance(getActivity()).put(
							"multievent_pid", 
							"locog_olymp_torch");
				} else if(!torch && paralympic){
					Prefs.getInstance(getActivity()).put(
							"multievent_pid", 
							"locog_olymp_paral");
				} else {
					Prefs.getInstance(getActivity()).put(
							"multievent_pid", 
							"locog_olymp");
				}
				
				
				mListener.OnSplashCompleted();
			}
		});
	}
	
	private void hideLogo(){
		final View splashLogo = getView().findViewById(R.id.splash_logo);
		
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(500);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				// The picker is shown only after the 500 ms fade-out ends, so the logo and the
				// picker never fade at the same time.
				splashLogo.setVisibility(View.GONE);
				showMultiEventPicker();
			}
		});
		splashLogo.startAnimation(fadeOut);
	}
	
	private void showMultiEventPicker(){
		View multieventlayout = getView().findViewById(R.id.splash_db_selector_layout);
		
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(500);
		
		multieventlayout.startAnimation(fadeIn);
		// Visibility is set right after the 0-to-1 alpha fade starts, so the layout appears
		// transparent and fades in over 500 ms.
		multieventlayout.setVisibility(View.VISIBLE);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast happens at attach time, so a host that does not implement OnSplashListener
		// fails immediately with a clear message rather than later, when the splash completes.
		try {
			mListener = (OnSplashListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSplashListener");
		}
	}
}
