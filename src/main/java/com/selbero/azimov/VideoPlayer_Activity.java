/*
 * Plays a video full screen through a VideoPlayer_F fragment and decides what happens when it
 * ends: it replays when either loop flag is set and closes otherwise. In loop-on-shake mode each
 * shake records mLastShake and starts a single Timer. After a 1500 ms delay the timer checks every
 * 750 ms and finishes the activity once no shake has come for more than 1500 ms. The static
 * IS_RUNNING flag is true from onCreate until onDestroy.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.VideoPlayer_F;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer_Activity extends Azimov_Activity implements
    MediaPlayer.OnCompletionListener {

    public static final String TAG = "VideoPlayer_Activity";
    public static final String KEY_LOOP_VIDEO_ON_SHAKE = "key_loop_video_on_shake";
    public static final String KEY_LOOP_VIDEO = "key_loop_video";
    public static final String KEY_LAST_SHAKE = "key_last_shake";

    public static boolean IS_RUNNING = false;

    public static final int MIN_MILLIS_BETWEEN_SHAKE_LOOP_VIDEO = 1500;


    private VideoPlayer_F mVideoPlayerFragment;
    private boolean mLoopVideoOnShake = false;
    /**
     * Defaults to true, but it is overwritten whenever the intent has KEY_LOOP_VIDEO, which every
     * launch overload sets.
     */
    private boolean mLoopVideo = true;
    private long mLastShake = 0;
    private Timer mTimer = null;


    @Override
    protected void onCreate(Bundle savedState) {

        // Set before super.onCreate, so the flag is raised even when the base class requires init
        // and the rest of onCreate is skipped.
        IS_RUNNING = true;

        super.onCreate(savedState);
        if (!super.requiresInit) {


            if (getIntent().getExtras().containsKey(KEY_LOOP_VIDEO_ON_SHAKE))
                mLoopVideoOnShake = getIntent().getExtras()
                    .getBoolean(KEY_LOOP_VIDEO_ON_SHAKE, false);

            if (getIntent().getExtras().containsKey(KEY_LOOP_VIDEO))
                mLoopVideo = getIntent().getExtras().getBoolean(KEY_LOOP_VIDEO, false);

            // A nonzero last-shake time passed in at launch starts the exit timer at once; this
            // read only happens when KEY_LOOP_VIDEO is present.
            if (getIntent().getExtras().containsKey(KEY_LOOP_VIDEO)) {
                mLastShake = getIntent().getExtras().getLong(KEY_LAST_SHAKE, 0);
                if (mLastShake != 0)
                    startTimer();
            }

            setContentView(R.layout.fragments_activity);

            if (savedState == null) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                mVideoPlayerFragment = new VideoPlayer_F();
                Intent intent = getIntent();
                if (intent != null) {
                    mVideoPlayerFragment.setArguments(intent.getExtras());
                }
                ft.add(R.id.layout, mVideoPlayerFragment);

                ft.commit();
            } else {
                // On restore the fragment manager has already re-added the player, so the existing
                // instance is looked up for onCompletion to restart.
                mVideoPlayerFragment = (VideoPlayer_F) getSupportFragmentManager()
                    .findFragmentById(R.id.layout);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mLoopVideoOnShake || mLoopVideo) {
            mVideoPlayerFragment.restartVideo();
        } else {
            finish();
        }
    }


    @Override
    public void onShake() {
        if (mLoopVideoOnShake) {
            mLastShake = System.currentTimeMillis();
            startTimer();
        }
    }

    private void startTimer() {

        // Only one timer exists at a time; later shakes just move mLastShake forward. Example:
        // last shake at t=0 with the timer started then. The check at 1500 ms sees a gap of 1500,
        // which is not greater, so the video keeps playing. The check at 2250 ms finishes the
        // activity, on the timer thread.
        if (mTimer == null) {
            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    if (now - mLastShake > MIN_MILLIS_BETWEEN_SHAKE_LOOP_VIDEO) {
                        finish();
                        // Clearing the field after cancel lets a later shake create a new timer.
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
            };
            mTimer.scheduleAtFixedRate(timerTask, MIN_MILLIS_BETWEEN_SHAKE_LOOP_VIDEO,
                MIN_MILLIS_BETWEEN_SHAKE_LOOP_VIDEO / 2);
        }
    }


    /**
     * Plays once and closes: both loop flags are false and no shake time is passed.
     */
    public static void launch(Context context, String videoUrl) {
        launch(context, videoUrl, false, false);
    }

    public static void launch(Context context, String videoUrl, boolean loopOnShake, boolean loop) {
        launch(context, videoUrl, loopOnShake, loop, 0);
    }

    public static void launch(Context context, String videoUrl, boolean loopOnShake, boolean loop,
        long lastShake) {

        Intent intent = new Intent(context, VideoPlayer_Activity.class);
        intent.putExtra("com.selbero.azimov.model.Constants.KEY_URL", videoUrl);
        intent.putExtra(KEY_LOOP_VIDEO_ON_SHAKE, loopOnShake);
        intent.putExtra(KEY_LOOP_VIDEO, loop);
        intent.putExtra(KEY_LAST_SHAKE, lastShake);
        context.startActivity(intent);


    }

    @Override
    protected void onDestroy() {

        IS_RUNNING = false;

        super.onDestroy();
    }
}
