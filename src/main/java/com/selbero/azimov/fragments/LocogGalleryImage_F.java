/*
 * Shows a swipeable gallery of full-size images passed in through the fragment arguments, starting
 * at a chosen index. onActivityCreated reads the image list and start position, builds the inner
 * adapter and hands both to a Gallery widget. For each page the adapter first shows a thumbnail
 * when the large image is not yet in the file cache, then requests the large image and swaps it in
 * when the listener fires. It shows and hides the host activity's indicator around that load. The
 * host activity must be a LocogGalleryImage_Activity, since both the adapter cast and the
 * indicator calls rely on it.
 */
package com.selbero.azimov.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.LocogGalleryImage_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Image;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

import java.util.ArrayList;

public class LocogGalleryImage_F extends Azimov_F {

  public static final int IMAGE_MAX_SIZE = 512;

  private ArrayList<Image> mImages;
  /**
   * Index selected in the gallery at start; it stays 0 when the fragment has no arguments.
   */
  private int mSelectedImage;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.locog_swiping_gallery, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      args.getParcelable("fake");
      // The keys "image" and "images" must match those used when the arguments were built, and
      // "images" must hold a serializable ArrayList of Image.
      mSelectedImage = args.getInt("image");
      mImages = (ArrayList<Image>) args.getSerializable("images");
    }

    // Without arguments mImages is still null here, and the adapter's getCount would then fail on
    // the first layout pass.
    GalleryImageAdapter adapter = new GalleryImageAdapter((LocogGalleryImage_Activity) getActivity(), mImages);

    Gallery gal = (Gallery) getView().findViewById(R.id.gallery);
    gal.setAdapter(adapter);
    gal.setSelection(mSelectedImage);

  }

  private class GalleryImageAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private ArrayList<Image> mImages;
    private LocogGalleryImage_Activity mActivity;

    public GalleryImageAdapter(LocogGalleryImage_Activity context, ArrayList<Image> images) {
      mInflater = LayoutInflater.from(context);
      mImages = images;
      mActivity = context;
    }

    public int getCount() {
      return mImages.size();
    }

    public Object getItem(int position) {
      return position;
    }

    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      final ViewHolder holder;
      // A null convertView means no recycled page is available, so a new one is inflated with its
      // holder stored as the tag; otherwise the holder from that earlier inflate is reused.
      if (v == null) {
        v = mInflater.inflate(R.layout.locog_fragment_gallery_image, null);
        holder = new ViewHolder();
        holder.imageView = (ImageView) v.findViewById(R.id.fullImage);
        holder.description = (TextView) v.findViewById(R.id.description);
        v.setTag(holder);
      } else {
        holder = (ViewHolder) v.getTag();
      }

      final Image image = mImages.get(position);

      // load thumbnail
      if (!FileCache.getInstance().fileExists(image.getBigUrl())) {
        // The thumbnail is fetched and the indicator shown only when the big image is absent from
        // the file cache; a cached big image goes straight to the big-image load.
        Bitmap bm = ImageUtil.getBitmapFromUrl(image.getThumbUrl(), null, IMAGE_MAX_SIZE);
        if (bm != null) {
          holder.imageView.setImageBitmap(bm);
        } else {
          // image load failed, use placeholder
          holder.imageView.setImageResource(R.drawable.placeholder_photos);
        }
        // This indicator is hidden only by the listener below, and only when a non-null big bitmap
        // arrives.
        mActivity.showActivityIndicator();
      }

      // Descriptions carry HTML such as bold tags, so they are rendered through Html.fromHtml
      // rather than shown as plain text.
      holder.description.setText(Html.fromHtml(image.getDesciption()));

      // load big image
      final ViewHolder holder1 = holder;
      ImageUtil.loadBitmapFromUrl(image.getBigUrl(), new FileCache.ListenerBitmap() {

        @Override
        public void resourceLoaded(final String uri, final Bitmap fileDownloaded, boolean newThread) {
          if (fileDownloaded != null) {

            // Views may only be touched on the UI thread, so a background result is posted with
            // runOnUiThread, and it is dropped if the activity is already finishing.
            if (newThread) { // image was downloaded in background
              if (mActivity != null && !mActivity.isFinishing()) {
                mActivity.runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                    holder1.imageView.setImageBitmap(fileDownloaded);
                    mActivity.hideActivityIndicator();
                  }
                });
              }
            } else { // image loaded on main thread
              holder1.imageView.setImageBitmap(fileDownloaded);
              mActivity.hideActivityIndicator();
            }
          }
        }
      }, IMAGE_MAX_SIZE);
      return v;
    }

    public class ViewHolder {

      public ImageView imageView;
      public TextView description;
    }
  }
}
