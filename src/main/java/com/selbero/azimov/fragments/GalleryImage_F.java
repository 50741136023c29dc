/*
 * Shows one gallery image at full size with its description, author and a star-rating bar, and
 * sends the user's own rating to the server. onActivityCreated copies the fragment arguments into
 * fields, then initUiElements loads the bitmap through ImageUtil and tells the host activity,
 * which must implement OnImageStatusListener, whether loading started or finished. When the bitmap
 * is not available at once, the fragment passes itself to ImageUtil as the FileCache.Listener, and
 * resourceLoaded displays the image later. Releasing a touched star queues a
 * PostImageRatingRequest on HttpQueue; its response handler stores the rating in PersistentStorage
 * and updates the rating text on the UI thread.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.GalleryImage_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class GalleryImage_F extends Azimov_F implements FileCache.Listener {
    
    /**
     * Implemented by the host activity; onActivityCreated casts getActivity() to this type, so a
     * host that does not implement it causes a ClassCastException.
     */
    public interface OnImageStatusListener {
        public void onImageLoadStarted();
        public void onImageLoadFinished();
    }

    // data
    private OnImageStatusListener mListener;
    private String mImageId;
    private String mImageUrl;
    private String mAuthor;
    private String mDescription;
    /**
     * Parsed from the "itemRating" argument; it stays 0 when that argument is missing, empty or
     * not an integer.
     */
    private int mAverageRating;
    /**
     * The user's own rating, where 0 means not rated yet; it is read from PersistentStorage, set
     * before sending in postRating and reset to 0 when sending fails.
     */
    private int mMyRating;

    // UI elements
    private ImageView mFullImageIV;    
    private View.OnTouchListener mRatingOnTouchListener;

    /**
     * The same size limit is passed to ImageUtil.getBitmapFromUrl for the first load and again in
     * resourceLoaded.
     */
    private final int imageMaxSize = 512;
    
    public GalleryImage_F() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_image, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // retrieve data
        Bundle args = getArguments();
        if (args != null) {
            // fake val
            args.getParcelable("fake");

            mImageId = args.getString("itemId");
            mAuthor = args.getString("itemAuthor");
            mDescription = args.getString("itemDescription");
            // An explicit image URL in the arguments takes precedence in initUiElements over a URL
            // built from the item id.
            if (args.containsKey("com.selbero.azimov.GalleryImage_Activity.KEY_ITEM_IMAGE_URL")) {
                mImageUrl = args.getString("com.selbero.azimov.GalleryImage_Activity.KEY_ITEM_IMAGE_URL");
            }
            
            // For example "4" gives 4, while "abc" or "4.5" makes Integer.valueOf throw, so the
            // rating falls back to 0.
            String rating = args.getString("itemRating");
            if (rating != null && rating.length() > 0) {
                try {
                    mAverageRating = Integer.valueOf(rating);
                } catch (Exception e) {
                    mAverageRating = 0;
                }
            }
        }

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        mFullImageIV = (ImageView) getView().findViewById(R.id.fullImage);
        mListener = (OnImageStatusListener) getActivity();

        initUiElements();
    }
    
    private void initUiElements() {

        Bitmap b = null;
        // Without an id no image is requested, and further down the rating bar is hidden as well.
        if (mImageId != null && mImageId.length() > 0) {
            String imageUrl;
            if (mImageUrl != null) {
                imageUrl = mImageUrl;
            } else {
                imageUrl = GalleryImage_Activity.buildGalleryImageUrl(getActivity(), mImageId, true);
            }
            b = ImageUtil.getBitmapFromUrl(imageUrl, this, imageMaxSize);
        }
        // A non-null bitmap means the image was already available, so loading is reported as
        // finished at once; otherwise only "started" is reported now, and resourceLoaded reports
        // "finished" later.
        if (b != null) {
            mFullImageIV.setImageBitmap(b);
            if (mListener != null) {
                mListener.onImageLoadFinished();
            }
        } else {
            if (mListener != null) {
                mListener.onImageLoadStarted();
            }
        }
        TextView descrTV = (TextView) getView().findViewById(R.id.description);
        if (mDescription != null && mDescription.length() > 0) {
            descrTV.setText(Html.fromHtml(mDescription));
        } else {
            descrTV.setVisibility(View.GONE);
        }
        TextView authorTV = (TextView) getView().findViewById(R.id.author);
        if (mAuthor != null && mAuthor.length() > 0) {
            String strTemplate = getResources().getString(R.string.submitted_by_x, mAuthor);
            authorTV.setText(strTemplate);
        } else {
            authorTV.setVisibility(View.GONE);
        }

        // The rating bar is shown only when rating is enabled in Settings (enabled by default) and
        // an image id exists, because ratings are stored and posted by id.
        if (!Settings.getBoolean("CONFIG_gallery_enable_rating", true) || mImageId == null || mImageId.length() <= 0) {
            getView().findViewById(R.id.infobar).setVisibility(View.GONE);
        } else {
            mRatingOnTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // highlightRating sets each star's tag to its 1-based child position, so
                    // touching the third child gives 3.
                    int rating = (Integer) v.getTag();
                    boolean handled = false;
                    switch (event.getAction()) {
                        // ACTION_DOWN only previews the highlight; returning true here lets the
                        // view receive the later ACTION_UP, which sends the rating.
                        case MotionEvent.ACTION_DOWN: {
                            highlightRating(rating, true);
                            handled = true;
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            postRating(rating);
                            handled = true;
                            break;
                        }
                    }
                    return handled;
                }

            };
            PersistentStorage storage = new PersistentStorage();
            storage.open(getActivity());
            mMyRating = storage.ratingForImage(mImageId);
            storage.close();

            // The average is shown first with touch disabled, so the stars stay read-only until
            // the Rate button is pressed.
            highlightRating(mAverageRating, false);

            Button rateBtn = (Button) getView().findViewById(R.id.rateBtn);
            rateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no stored rating, the stars are cleared to zero and made touchable;
                    // once the user has rated, the stars are hidden and that rating is shown
                    // instead.
                    if (mMyRating == 0) {
                        hideUtilityText();
                        highlightRating(mMyRating, true);
                    } else {
                        hideStars();
                        showRatingText(mMyRating);
                    }
                    showDoneButton();
                }
            });

            Button doneBtn = (Button) getView().findViewById(R.id.doneBtn);
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Done restores the read-only view of the average rating.
                    hideUtilityText();
                    highlightRating(mAverageRating, false);
                    showRateButton();
                }
            });
        }
    }
    
    @Override
    public void onDestroyView() {
        // Clearing the bitmap here drops the view's reference to it when the view hierarchy is
        // torn down.
        if (mFullImageIV != null) {
            mFullImageIV.setImageBitmap(null);
        }
        super.onDestroyView();
    }

    private void showDoneButton() {
        ((Button) getView().findViewById(R.id.doneBtn)).setVisibility(View.VISIBLE);
        ((Button) getView().findViewById(R.id.rateBtn)).setVisibility(View.GONE);
    }

    private void showRateButton() {
        ((Button) getView().findViewById(R.id.doneBtn)).setVisibility(View.GONE);
        ((Button) getView().findViewById(R.id.rateBtn)).setVisibility(View.VISIBLE);
    }

    /**
     * Only ImageView children of ratingLayout are treated as stars, but every child advances i, so
     * a star's number is its child index plus one; with rating 3, children 0 to 2 are lit and the
     * rest are not, and rating 0 leaves all of them off.
     */
    private void highlightRating(int rating, boolean enableTouch) {
        LinearLayout ratingLayout = (LinearLayout) getView().findViewById(R.id.ratingLayout);
        int idleImgRes = R.drawable.star_rate_off;
        int selectedImgRes = R.drawable.star_rate_on;
        int numChildren = ratingLayout.getChildCount();
        for (int i = 0; i < numChildren; ++i) {
            View child = ratingLayout.getChildAt(i);
            if (child instanceof ImageView) {
                ImageView im = (ImageView) child;
                // Tags are reassigned on every call, so the touch listener always reads the
                // current position.
                im.setTag(new Integer(i + 1));
                im.setVisibility(View.VISIBLE);
                im.setImageResource(i < rating ? selectedImgRes : idleImgRes);
                im.setOnTouchListener(enableTouch ? mRatingOnTouchListener : null);
            }
        }
    }

    private void showUtilityText(String text) {
        TextView tv = (TextView) getView().findViewById(R.id.ratingText);
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);
    }

    private void showRatingText(int rating) {
        String t = getResources().getString(R.string.your_rating_x, rating);
        showUtilityText(t);
    }

    private void hideUtilityText() {
        TextView tv = (TextView) getView().findViewById(R.id.ratingText);
        tv.setVisibility(View.GONE);
    }

    private void hideStars() {
        LinearLayout ratingLayout = (LinearLayout) getView().findViewById(R.id.ratingLayout);
        int numChildren = ratingLayout.getChildCount();
        for (int i = 0; i < numChildren; ++i) {
            View child = ratingLayout.getChildAt(i);
            if (child instanceof ImageView) {
                ImageView im = (ImageView) child;
                im.setVisibility(View.GONE);
            }
        }
    }

    private void postRating(int rating) {
        // Tags start at 1, so this guard only rules out a rating of 0.
        if (rating > 0) {
            showUtilityText(getResources().getString(R.string.sending));
            hideStars();
            // Set before the response arrives so that handleResponse can show it on success;
            // handleResponse resets it to 0 on failure.
            mMyRating = rating;
            PostImageRatingRequest request = new PostImageRatingRequest(getActivity(), mImageId, rating);
            HttpQueue.addUploadTask(request);
        }
    }

    private void saveRating(int rating) {
        PersistentStorage storage = new PersistentStorage();
        storage.open(getActivity());
        storage.setRatingForImage(mImageId, rating);
        storage.close();
    }

    /**
     * The URL is the server_root string followed by the API path; the image id and rating travel
     * in the request body built by onWrite.
     */
    private String makePostRatingUrl(String imageId, int rating) {
        String server = getResources().getString(R.string.server_root);
        String api = "iphone_processor.php";
        return String.format("%s%s", server, api);
    }

    @Override
    public void resourceLoaded(String uri, File fileDownloaded, boolean newThread) {
        if (getActivity() == null) {
            return;
        }
        Bitmap b = ImageUtil.getBitmapFromUrl(uri, null, imageMaxSize);
        getActivity().runOnUiThread(ImageUtil.makeBitmapDisplayer(mFullImageIV, b));
        if (mListener != null) {
            mListener.onImageLoadFinished();
        }        
    }
    
    /**
     * An inner class, so it can use the fragment's getActivity, saveRating and showRatingText;
     * both onFinish and onRead pass their outcome to handleResponse.
     */
    private class PostImageRatingRequest extends HttpRequest {
        private Context mContext;
        /**
         * Shadows the fragment's mImageId; onWrite uses this copy taken at construction.
         */
        private String mImageId;
        private int mRating;

        public PostImageRatingRequest(Context context, String imageId, int rating) {
            super();
            mContext = context;
            mImageId = imageId;
            mRating = rating;
        }
        public String uri() {
            return makePostRatingUrl(mImageId, mRating);
        }

        @Override
        protected void onFinish(boolean success) {
            handleResponse(success);
        }
        
        @Override
        protected Object onWrite() throws IOException {
            Object body;
            if (mImageId != null) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("id=" + URLEncoder.encode(mImageId));
                buffer.append("&rating=" + URLEncoder.encode(String.valueOf(mRating)));
                buffer.append("&cid=" + URLEncoder.encode(mContext.getString(R.string.cid).toLowerCase()));
                buffer.append("&pid=" + URLEncoder.encode(mContext.getString(R.string.pid).toLowerCase()));
                buffer.append("&passcode=" + "111");
                buffer.append("&user_id=" + URLEncoder.encode(android.provider.Settings.Secure.getString(
                        mContext.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID)));
                body = buffer.toString();
            } else {
                body = super.onWrite();
            }
            return body;
        }

        @Override
        protected void onRead(HttpURLConnection conn) throws IOException {

            // Reads the whole response and joins its lines without separators.
            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            BufferedReader buf = new BufferedReader(isr);
            String line = buf.readLine();
            StringBuffer sb = new StringBuffer();
            while (line != null) {
                sb.append(line);
                line = buf.readLine();
            }
            String res = sb.toString();
            boolean success = false;
            try {
                // A reply that parses to an integer of 0 or more counts as success, for example
                // "0" or "17"; "-1", an empty reply or any text counts as failure.
                if (Integer.valueOf(res) >= 0) {
                    success = true;
                }        
            } catch (Exception e) {
                ;
            }
            handleResponse(success);
        }
        
        private void handleResponse(boolean success) {
            if (success) {
                Activity activity = getActivity();
                // the fragment may have been detached while the request was running
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // View changes must run on the UI thread, so both steps are posted there;
                        // this stores the request's own rating under the image id.
                        saveRating(mRating);
                        showRatingText(mMyRating);
                    }
                });
            } else {
                // Resetting to 0 makes the Rate button offer the stars again instead of showing a
                // rating that was never saved.
                mMyRating = 0;
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUtilityText(getResources().getString(R.string.send_failed));
                    }
                });
            }
        }
    };
}
