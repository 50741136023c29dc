/*
 * Lets the user pick a photo from the gallery or the camera, fill in a title, name and email,
 * accept the terms, and queue an upload of the photo. A chosen image is scaled, shown as the
 * preview and held in mBitmap. Posting checks the form, disables submit, and hands a copy of the
 * image and the form values to a PostImageRequest on HttpQueue. The request's onRead parses the
 * returned image id into mUploadedImageId; on success it runs onImageUploaded on the UI thread,
 * which may share to Facebook and then resets the form, while onFinish re-enables submit on
 * failure.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.GalleryImage_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ShareUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

public class GalleryUpload_F extends Azimov_F {

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell a gallery pick
     * from a camera capture.
     */
    private static final int GALLERY_PIC_REQUEST = 1;
    private static final int CAMERA_PIC_REQUEST = 2;

    /**
     * Read from the checkbox when posting and checked again in onImageUploaded, so changing the
     * checkbox during an upload does not change the outcome; resetForm clears it.
     */
    private boolean mUploadToFacebook;
    /**
     * The scaled image the fragment owns; it is recycled when updateThumbnail replaces it or
     * resetForm clears it, and a null value blocks posting.
     */
    private Bitmap mBitmap;
    private ImageView mThumbImageView;
    
    private OnGalleryImageUploadStatusListener mUploadListener;
    /**
     * Stays -1 until a response is parsed; onRead stores the server's id here and onFinish treats
     * any negative value as a failed upload.
     */
    private int mUploadedImageId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_upload, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement the listener interface, or this cast throws
        // ClassCastException.
        mUploadListener = (OnGalleryImageUploadStatusListener) getActivity();
        initUiElements();
    }

    private void initUiElements() {
        // postImage checks the same boolean resource again and fills a hidden email field with a
        // number taken from the device id.
        int emailVisibility = getResources().getBoolean(R.bool.gallery_upload_email_field_enabled) ? View.VISIBLE
                : View.GONE;
        
        EditText emailTv = (EditText) getView().findViewById(R.id.emailTxt);
        emailTv.setVisibility(emailVisibility);

        TextView emailLabelTV = (TextView) getView().findViewById(R.id.emailLabel);
        emailLabelTV.setVisibility(emailVisibility);

        mThumbImageView = (ImageView) getView().findViewById(R.id.previewImage);

        Button galleryChooser = (Button) getView().findViewById(R.id.selectFromGalleryBtn);
        galleryChooser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_PICK on the external images URI returns a content URI, which
                // onActivityResult turns into a file path.
                final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, GALLERY_PIC_REQUEST);
            }
        });

        Button cameraChooser = (Button) getView().findViewById(R.id.selectFromCameraBtn);
        cameraChooser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no output URI the camera app returns only a small preview bitmap in the
                // "data" extra, which is what onActivityResult reads.
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, CAMERA_PIC_REQUEST);
            }
        });

        Button submit = (Button) getView().findViewById(R.id.submitBtn);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // postImage is reached only through the dialog's positive button, so the terms are
                // shown before every upload.
                showTermsOfUseDialog();
            }
        });
    }
    
    private void showTermsOfUseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.terms_of_use);
        builder.setMessage(R.string.terms_of_use_message);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setNeutralButton(R.string.terms_of_use, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                Android.browserIntent(getActivity(),
                        Settings.getString("info_livexp_terms_and_conditions_url"), "...");
            }
        });
        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                postImage();
            }
        });

        builder.create().show();
    }

    private void postImage() {
        
        CheckBox postToFacebook = (CheckBox) getView().findViewById(R.id.postToFacebook);
        // Captured now because the form, checkbox included, may be reset before the upload result
        // arrives.
        mUploadToFacebook = postToFacebook.isChecked();
        
        StringBuffer errorBuffer = new StringBuffer();
        
        TextView titleTV = (TextView) getView().findViewById(R.id.titleTxt);
        String title = titleTV.getText().toString();
        // Title and name may be empty; only an email and an image are required.
        if (title == null || title.length() == 0) {
            title = "";
        }

        TextView nameTV = (TextView) getView().findViewById(R.id.nameTxt);
        String name = nameTV.getText().toString();
        if (name == null || name.length() == 0) {
            name = "";
        }

        TextView emailTV = (TextView) getView().findViewById(R.id.emailTxt);

        // The user cannot type an email while the field is hidden, so it gets the absolute value
        // of the high 64 bits of the device UUID, written in decimal, which passes the non-empty
        // check below. fromString throws if deviceUniqueId does not return a UUID-formatted
        // string.
        if (!getResources().getBoolean(R.bool.gallery_upload_email_field_enabled)) {
            UUID uuid = UUID.fromString(Android.deviceUniqueId(getActivity()));
            long uuidPart = Math.abs(uuid.getMostSignificantBits());
            emailTV.setText(String.valueOf(uuidPart));
        }

        String email = emailTV.getText().toString();
        if (email == null || email.length() == 0) {
            errorBuffer.append(getString(R.string.enter_email));
            errorBuffer.append("\n");
        }

        // Errors are collected first so both missing items appear together in one dialog, each on
        // its own line.
        if (mBitmap == null) {
            errorBuffer.append(getString(R.string.select_image));
        }
        
        if (errorBuffer.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(errorBuffer.toString());
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
        } else {
            // The submit button stays disabled until resetForm runs after a successful upload, or
            // until onFinish re-enables it after a failed one.
            Button submit = (Button) getView().findViewById(R.id.submitBtn);
            submit.setEnabled(false);
            submit.setText(getResources().getString(R.string.sending));

            // The request keeps its own copy of mBitmap, and the upload reads the image from that
            // copy.
            HttpQueue.addUploadTask(new PostImageRequest(getActivity(), title, name, email, mBitmap));
            
            // The listener hears only about queued uploads; failed validation never notifies it.
            if (mUploadListener != null) {
                mUploadListener.onGalleryImageUploadStarted();
            }
        }
    }

    private void updateThumbnail(Bitmap bitmap) {

        if (bitmap != null) {
            // scaleBitmap limits the image to the gallery_upload_image_max_size integer. If it
            // returns the same object, newBmp is the caller's bitmap, which is why
            // onActivityResult compares identity before recycling.
            final Bitmap newBmp = ImageUtil.scaleBitmap(bitmap,
                    getResources().getInteger(R.integer.gallery_upload_image_max_size), false);
            mThumbImageView.setImageBitmap(newBmp);
            mThumbImageView.postInvalidate();

            // The old image is recycled only when it differs from the new one, so the bitmap being
            // shown is never recycled here.
            if (mBitmap != null && mBitmap != newBmp) {
                mBitmap.recycle();
            }
            mBitmap = newBmp;
        }
    }
    
    /**
     * Runs only after a successful upload; it clears the title and image but leaves name and email
     * as typed for the next post.
     */
    private void resetForm() {
        
        ((TextView) getView().findViewById(R.id.titleTxt)).setText("");
        
        if (mThumbImageView != null) {
            mThumbImageView.setImageResource(R.drawable.addphoto_placeholder);
        }
        
        // The request keeps its own copy, so recycling here does not touch an upload still in
        // progress.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        
        Button submit = (Button) getView().findViewById(R.id.submitBtn);
        submit.setEnabled(true);
        submit.setText(getResources().getString(R.string.submit));
        
        mUploadToFacebook = false;
    }

    /**
     * Called on the UI thread from onRead after the server returned a non-negative id.
     */
    private void onImageUploaded(int imageId) {
        
        if (mUploadToFacebook ) {
            uploadImageToFb(imageId);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.success);
            builder.setMessage(R.string.alert_gallery_post_success);
            builder.setPositiveButton(android.R.string.ok, null); // No listener; the button just dismisses the dialog
            builder.create().show();
        }
                
        // Must come after uploadImageToFb, which reads the title field that resetForm clears.
        resetForm();
    }
    
    private void uploadImageToFb(int imageId) {
        
        final Activity activity = getActivity();
        // The fragment may already be detached when the upload completes, and then sharing is
        // skipped.
        if (activity != null) {
            // The same gallery image URL is passed as both the link and the picture of the share.
            String postedImageUrl = GalleryImage_Activity.buildGalleryImageUrl(activity, String.valueOf(imageId), true);
            TextView titleTV = (TextView) getView().findViewById(R.id.titleTxt);
            String photoDescription = titleTV.getText().toString();            
            ShareUtil.shareViaFacebook(activity, Settings.getString("info_event_name"), 
                    null,
                    photoDescription, 
                    null, 
                    postedImageUrl,
                    postedImageUrl);
        }
        
    }

    public String getRealPathFromURI(Uri contentUri) {
        return FileUtil.getRealPathFromURI(getActivity(), contentUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the current image in place and goes to the superclass.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case GALLERY_PIC_REQUEST:
                    Uri selectedImageUri = data.getData();
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inTempStorage = new byte[16 * 1024];
                        /*
                         * Avoid way too large bitmaps for memory optimisation
                         */
                        options.inSampleSize = 4;
                        // With inSampleSize 4 a 4000 by 3000 photo decodes as 1000 by 750, a
                        // sixteenth of the pixels; decodeFile returns null when the path cannot be
                        // decoded, which the null check handles.
                        Bitmap bitmap = BitmapFactory.decodeFile(getRealPathFromURI(selectedImageUri), options);
                        if (bitmap != null) {
                            updateThumbnail(bitmap);
                            
                            // updateThumbnail keeps either a scaled copy or this same object, and
                            // the decoded bitmap is recycled only in the first case.
                            if (mBitmap != bitmap) {
                                bitmap.recycle();
                            }
                        }
                    } catch (Exception e) {
                        // A failed path lookup or decode is only logged, and the previous image
                        // stays.
                        e.printStackTrace();
                    }
                    break;
                case CAMERA_PIC_REQUEST:
                    // The camera's preview bitmap follows the same scale-then-recycle path as a
                    // gallery pick.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    if (bitmap != null) {
                        updateThumbnail(bitmap);
                        if (mBitmap != bitmap) {
                            bitmap.recycle();
                        }
                    }
                    break;
                default:
                    // Any other request code goes to the superclass.
                    super.onActivityResult(requestCode, resultCode, data);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private Bitmap getImageForUpload() {
        return mBitmap;
    }

    /**
     * The two strings are joined with no separator, so server_root must end with a slash for the
     * script name to become a path segment.
     */
    private String makePostImageUrl() {
        String server = getResources().getString(R.string.server_root);
        String api = "iphone_processor.php";
        return String.format("%s%s", server, api);
    }

    /**
     * Holds the image copy and the form values captured at post time, so later edits or resetForm
     * do not change what is sent. Its mBitmap field shadows the fragment's, so within this class
     * mBitmap means the copy.
     */
    private class PostImageRequest extends HttpRequest {
        private Context mContext;
        private String mTitle;
        private String mName;
        private String mEmail;
        private Bitmap mBitmap;

        public PostImageRequest(Context context, String title, String name, String email, Bitmap data) {
            mContext = context;
            mTitle = title;
            mName = name;
            mEmail = email;
            // getConfig can return null when the pixel format has no matching Bitmap.Config, and
            // ARGB_8888 is used then; the copy is immutable.
            mBitmap = data.copy(data.getConfig() != null ? data.getConfig() : Bitmap.Config.ARGB_8888, false);
        }

        public String uri() {
            // makePostImageUrl uses getResources, so the fragment must be attached when this is
            // called.
            return makePostImageUrl();
        }

        @Override
        protected void onFinish(boolean success) {
            final Activity activity = getActivity();
            // Reads the id that onRead stores, so a success flag with an unparsable response still
            // counts as a failure.
            final boolean failed = !success || mUploadedImageId < 0;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The view may be gone if the fragment was destroyed meanwhile; after a
                        // success the button is left for resetForm to restore.
                        if (failed && getView() != null) {
                            Button submit = (Button) getView().findViewById(R.id.submitBtn);
                            submit.setEnabled(true);
                            submit.setText(getResources().getString(R.string.submit));
                        }
                        // Finished is reported for success and failure alike, provided the
                        // activity still exists.
                        if (mUploadListener != null) {
                            mUploadListener.onGalleryImageUploadFinished();
                        }
                    }
                });
            }
        }

        protected Object onWrite() throws IOException {
            // LinkedHashMap keeps the fields in the order they are put. Text values are
            // URL-encoded here, while the "file" entry is the Bitmap object itself, not a string.
            HashMap<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("id", URLEncoder.encode("0"));
            params.put("title", URLEncoder.encode(mTitle));
            params.put("email_address", URLEncoder.encode(mEmail));
            params.put("author", URLEncoder.encode(mName));
            // The cid and pid resource values are lower-cased before encoding.
            params.put("cid", URLEncoder.encode(mContext.getString(R.string.cid).toLowerCase()));
            params.put("pid", URLEncoder.encode(mContext.getString(R.string.pid).toLowerCase()));
            params.put("passcode", "111");
            // The user id is the platform's ANDROID_ID secure setting, not the UUID used to fill
            // the hidden email field.
            params.put("user_id",
                  URLEncoder.encode(android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                          android.provider.Settings.Secure.ANDROID_ID)));
            params.put("file", mBitmap);
            return params;
        }

        protected void onRead(HttpURLConnection conn) throws IOException {
        	InputStreamReader isr = new InputStreamReader(conn.getInputStream());
        	BufferedReader buf = new BufferedReader(isr); 
        	
    		// Lines are joined with no separator, so a body of "42" followed by a newline becomes
    		// "42".
    		String line = buf.readLine();
    		StringBuffer sb = new StringBuffer();
    		while (line != null) {
    			sb.append(line);
    			line = buf.readLine();
    		}
    		
    		/*
    		 * A non-negative image id in the response means the upload succeeded
    		 */
    		final String res = sb.toString();
    		
    		boolean success = false;
    		try {
    		    // Integer.valueOf rejects surrounding spaces or text: "42" stores 42 and succeeds,
    		    // while "error" or " 42" throws and stores -1. A parsed "-1" also counts as a
    		    // failure.
    		    mUploadedImageId = Integer.valueOf(res);
    		   if (mUploadedImageId >= 0) {
    		       success = true;
    		   }
    		   
    		} catch (Exception e) {
    		    mUploadedImageId = -1;
    		}
    
    		final Activity activity = getActivity();
    		// Only a successful upload reaches onImageUploaded; on failure it is onFinish that
    		// re-enables submit.
    		if (success && activity != null) {
    		    activity.runOnUiThread(new Runnable() {
    
                    @Override
                    public void run() {
                        onImageUploaded(mUploadedImageId);
                    }
    		    });
    		}
        }

        /**
         * Hands the base request this request's own copy, not the fragment's bitmap.
         */
        @Override
        protected Bitmap image() {
            return mBitmap;
        }
    }
    
    /**
     * The host activity implements this interface. Started fires just after the request is queued,
     * and finished fires on the UI thread when the request ends, whatever the result.
     */
    public interface OnGalleryImageUploadStatusListener {
        void onGalleryImageUploadStarted();
        void onGalleryImageUploadFinished();
    }    

}
