/*
 * Builds a list screen of details for one Pid passed in the fragment arguments. onAttach takes the
 * launch callback from the host activity, and onCreate reads the Pid and prepares an inflater.
 * initDataset then stacks the header, launch button, info rows and description into a MergeAdapter
 * in that order. The header image comes from a file cache, and a late download is passed through
 * mHandler so it is set on the thread that created the fragment. The append methods dereference
 * mPid, so the arguments must carry it before the list is built.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Art;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * AZIMOV Event Details
 * 
 * Expects a 'EXTRA_PID_OBJ' from the fragment arguments
 *
 */
public class PidDetails_F extends AzimovList_F {

    /**
     * Log tag used when the host activity lacks the callback.
     */
    public static final String TAG = "PidDetails_F";

    /**
     * Argument key under which the Pid is stored as a Serializable.
     */
    public static final String EXTRA_PID_OBJ = "com.selbero.azimov.fragments.PidDetails_F.EXTRA_PID_OBJ";

    // given tbd event object
    Pid mPid;

    LayoutInflater mInflater;

    /**
     * Message code that marks a downloaded header image ready to show.
     */
    private static final int MSG_IMG = 11;

    /**
     * Null when the host does not implement the interface; the launch row then does nothing on
     * click.
     */
    OnLaunchPidSelectedListener mListener;

    // Container Activity must implement this interface
    public interface OnLaunchPidSelectedListener {
        public void onLaunchPid(Pid pid);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that container activity implement the callback interface
        try {
            mListener = (OnLaunchPidSelectedListener) activity;
        } catch (ClassCastException e) {
            Logger.e(TAG, "Hosting activity needs to implement OnLaunchPidSelectedListener");
            mListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lets see if the PID object was passed in the arguments
        Bundle args = getArguments();
        if (args != null && args.containsKey(EXTRA_PID_OBJ)) {
            // mPid stays null if the key is absent.
            mPid = (Pid) args.getSerializable(EXTRA_PID_OBJ);
        }

        mInflater = LayoutInflater.from(getActivity());
    }

    @Override
    protected void initDataset() {
        // nothing to build without an activity
        if (getActivity() == null) {
            return;
        }

        // The order of the append calls below is the order of the rows in the list.
        MergeAdapter adapter = new MergeAdapter();

        // event title, image, etc.
        appendHeader(adapter);

        // main action button
        appendActionButton(adapter);

        // event info
        appendInfo(adapter);

        // event description
        appendDescription(adapter);

        setListAdapter(adapter);
    }

    /**
     * Fills the list with event information
     */
    protected void appendHeader(MergeAdapter adapter) {

        View v = View.inflate(getActivity(), R.layout.details_header_layout, null);

        TextView name = (TextView) v.findViewById(R.id.name);
        name.setText(mPid.getTitle());

        // image
        if (mPid.getImage() != null) {

            ImageView img = (ImageView) v.findViewById(R.id.thumb);
            // Empty or null URLs get the event placeholder inside loadImageFromUrl.
            loadImageFromUrl(img, mPid.getImage());
        }

        adapter.addView(v);
    }

    protected void appendActionButton(MergeAdapter adapter) {
        View v = mInflater.inflate(R.layout.row_1line_simple, null, false);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getString(R.string.launch_event_guide));

        // launch the event guide on click
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mListener != null) {
                    mListener.onLaunchPid(mPid);
                }
            }
        });

        adapter.addView(v);

    }

    /**
     * Event info section (times, e.t.c)
     */
    protected void appendInfo(MergeAdapter adapter) {

        // Sized for the three optional rows below: start date, end date and city.
        ArrayList<View> infoButtons = new ArrayList<View>(3);

        // start date
        if (mPid.getStart_date() != null) {

            View v = mInflater.inflate(R.layout.row_1line_simple, null, false);

            // hide icon
            v.findViewById(R.id.checkmark).setVisibility(View.INVISIBLE);

            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(getString(R.string.start_date_x, mPid.getStart_date()));

            infoButtons.add(v);
        }

        // end date
        if (mPid.getEnd_date() != null) {

            View v = mInflater.inflate(R.layout.row_1line_simple, null, false);

            // hide icon
            v.findViewById(R.id.checkmark).setVisibility(View.INVISIBLE);

            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(getString(R.string.end_date_x, mPid.getEnd_date()));

            infoButtons.add(v);
        }

        // place
        if (mPid.getCity() != null) {

            View v = mInflater.inflate(R.layout.row_1line_simple, null, false);

            // hide icon
            v.findViewById(R.id.checkmark).setVisibility(View.INVISIBLE);

            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(getString(R.string.location_x, mPid.getCity()));

            infoButtons.add(v);
        }

        // The section header is added only when at least one info row exists, so a Pid with no
        // dates and no city shows no empty section.
        if (infoButtons.size() > 0) {
            adapter.addView(ViewUtil.makeListHeaderItem(getActivity(), R.string.profile));
            for (View view : infoButtons) {
                adapter.addView(view);
            }
        }
    }

    /**
     * Event description section
     */
    protected void appendDescription(MergeAdapter adapter) {

        // description
        if (!TextUtils.isEmpty(mPid.getDescription())) {

            // Uses the same header label as the info section.
            adapter.addView(ViewUtil.makeListHeaderItem(getActivity(), R.string.profile));
            adapter.addView(ViewUtil.makeExpandableTextView(getActivity(), mPid.getDescription(), 100));
        }
    }

    /**
     * Load image from Internet/Files based on passed in URL
     */
    private void loadImageFromUrl(final ImageView imgView, String imgUrl) {

        // check URL
        if (imgUrl == null || imgUrl.length() == 0) {

            // no icon
            imgView.setImageBitmap(Art.PLACEHOLDER_EVENT);

            return;
        }

        // A non-null result is shown at once; otherwise the listener re-reads the bitmap from the
        // cache once the file has loaded.
        Bitmap cachedImage = ImageUtil.getBitmapFromUrl(imgUrl, new FileCache.Listener() {

            @Override
            public void resourceLoaded(String url, File files, boolean refreshed) {

                // reload after refresh
                Bitmap b = ImageUtil.getBitmapFromUrl(url, null, 0);

                // cache this image
                imgView.setTag(b);

                // send to view
                Message msg = mHandler.obtainMessage();
                msg.obj = imgView;
                msg.what = MSG_IMG;
                // Passing the view through mHandler moves setImageBitmap onto the thread that
                // created this fragment.
                mHandler.sendMessage(msg);
            }
        }, 0);

        if (cachedImage != null) {
            imgView.setImageBitmap(cachedImage);
        } else {
            // While downloading, the event-type placeholder is shown; a missing URL gets the event
            // placeholder instead.
            imgView.setImageBitmap(Art.PLACEHOLDER_EVENT_TYPE);
        }

    }

    /**
     * Handler that sets downloaded images on their views
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_IMG) {

                // Cast or view errors during this step are ignored, and a null bitmap leaves the
                // placeholder in place.
                try {
                    ImageView v = (ImageView) msg.obj;
                    Bitmap b = (Bitmap) v.getTag();

                    // set
                    if (b != null) {
                        v.setImageBitmap(b);
                    }
                } catch (Exception e) {
                }
            } else {
                // Messages with other codes get the default Handler handling.
                super.handleMessage(msg);
            }

            return;
        }
    };

}
