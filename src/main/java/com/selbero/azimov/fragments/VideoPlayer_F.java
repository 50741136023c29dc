/*
 * Plays, in a VideoView, the video whose URL comes under the
 * "com.selbero.azimov.model.Constants.KEY_URL" argument, and ends the host activity when the view
 * is touched or playback fails. onAttach, which runs before onActivityCreated, stores the host
 * activity as the completion listener that playVideo hands to the VideoView. restartVideo lets the
 * host start the same video again.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Logger;

/**
 * Fragment that plays a video from a URL and closes its activity on touch or on a playback error.
 */
public class VideoPlayer_F extends Azimov_F {

	static final String TAG = "VideoPlayer_F";

	private VideoView mVideoView;

    private MediaPlayer.OnCompletionListener mListener;

	private String mVideoUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.videoplayer, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        mVideoView = (VideoView) getView().findViewById(R.id.surface_view);
        mVideoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Any touch event on the video finishes the host activity; returning true consumes
                // it.
                getActivity().finish();
				return true;
			}
        });

        Bundle args = getArguments();
        if (args != null && args.containsKey("com.selbero.azimov.model.Constants.KEY_URL")) {
            mVideoUrl = args.getString("com.selbero.azimov.model.Constants.KEY_URL");
        }

        playVideo();
	}

    protected void playVideo() {
        final Uri uri = Uri.parse(mVideoUrl);
        mVideoView.setVideoURI(uri);
        mVideoView.setOnCompletionListener(mListener);
        mVideoView.requestFocus();

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            // Returning true marks the error as handled, so the VideoView shows no error dialog of
            // its own. The isFinishing check avoids finishing an activity that is already closing,
            // for example after a touch.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.e(TAG, "error playing the video " + uri.toString());
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
                return true;
            }
        });

        try {
            mVideoView.start();
        } catch (Exception e) {
            Logger.e(TAG, "error playing the video " + uri.toString());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that container activity implement the callback interface
        try {
            // The host must implement OnCompletionListener; otherwise a ClassCastException naming
            // the activity is thrown and attaching fails.
            mListener = (MediaPlayer.OnCompletionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MediaPlayer.OnCompletionListener");
        }
    }

    public void restartVideo() {
        mVideoView.start();
    }
}
