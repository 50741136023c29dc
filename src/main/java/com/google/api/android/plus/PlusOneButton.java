/*
 * A +1 widget that pairs a state-specific button image with a count bubble and a loading spinner.
 * Setting a URL passes a PENDING record to the callback and starts a LoadCountTask. That task
 * fetches data off the main thread with the shared batch fetcher, gives the result back through
 * the callback and registers a URL observer for the button. Package-private methods such as
 * setCount, the show*State methods and resetButton let other classes in the package drive the
 * display. A click starts the +1 activity flow or retries the fetch, depending on the current
 * status. Attaching refreshes the count, and detaching unregisters the observer and drops any
 * pending task.
 */
package com.google.api.android.plus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PlusOneButton extends LinearLayout {
  private static final int textColor = Color.parseColor("#222222");
  private static final Size defaultSize = Size.STANDARD;
  /**
   * Holds the button image as its background, with the progress bar centered on top of it.
   */
  final FrameLayout frame;
  final TextView countView;
  /**
   * BUBBLE by default; NONE makes setCount hide the count whatever its text.
   */
  Annotation annotation;
  final ProgressBar progressBar;
  /**
   * The normal and pressed images are rebuilt together in applyStyle and swapped in
   * drawableStateChanged.
   */
  Drawable normalDrawable;
  private Drawable pressedDrawable;
  /**
   * The newest fetch only; cancelLoad detaches it so a stale result is not applied.
   */
  private LoadCountTask loadTask;
  private final DrawableLoader drawableLoader;
  private Size size;
  private ButtonState state;
  private final PlusOneCallback callback;
  /**
   * Current record for the button; its url is the key for observer registration and for each
   * fetch, and refreshCount does nothing while it is null.
   */
  PlusOneData plusOneData;
  
  public PlusOneButton(Context context) {
    this(context, null);
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }
  }

  public PlusOneButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    size = defaultSize;
    annotation = Annotation.BUBBLE;
    state = ButtonState.BLANK;
    callback = new PlusOneCallback(this);
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }
    // Shared loader from the singleton, created with this context if no view has asked for one
    // yet.
    drawableLoader = GooglePlus.getSharedInstance().getDrawableLoader(context);
    setFocusable(true);
    // Gravity 17 is CENTER (16 vertical plus 1 horizontal), and orientation 0 is HORIZONTAL.
    setGravity(17);
    setOrientation(0);
    FrameLayout frame = new FrameLayout(context);
    frame.setFocusable(false);
    this.frame = frame;
    TextView countView = new TextView(context);
    countView.setFocusable(false);
    countView.setGravity(17);
    countView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getCountTextSize(size),
            context.getResources().getDisplayMetrics()));
    countView.setTextColor(textColor);
    countView.setBackgroundDrawable(drawableLoader.load(context, getCountBackgroundName(size)));
    // 4 is INVISIBLE, so the bubble keeps its space until a count arrives.
    countView.setVisibility(4);
    this.countView = countView;
    this.countView.setVisibility(4);
    // Must come after frame and countView exist, since applyStyle lays both out; state is still
    // BLANK here.
    setSize(defaultSize);
    ProgressBar progressBar = new ProgressBar(context, null,
        android.R.attr.progressBarStyleSmallInverse);
    progressBar.setFocusable(false);
    progressBar.setIndeterminate(true);
    this.progressBar = progressBar;
    // -2 is WRAP_CONTENT, and gravity 17 centers the spinner over the button image.
    this.frame.addView(this.progressBar, new android.widget.FrameLayout.LayoutParams(-2, -2, 17));
    resetButton();
    // Passing null still installs the internal listener, so the button reacts to clicks even when
    // the app sets none.
    setOnClickListener(null);
  }

  public final void setAnnotation(Annotation annotation) {
    if (annotation == null) {
      throw new NullPointerException("Annotation must not be null.");
    }
    this.annotation = annotation;
  }

  public final void setOnClickListener(final OnClickListener listener) {
    // The app's listener, if any, runs first, and then the action chosen by the current status.
    super.setOnClickListener(new OnClickListener() {
      public final void onClick(View v) {
        if (listener != null) {
          listener.onClick(v);
        }
        if (plusOneData != null) {
          // OK and UNKNOWN start the +1 flow, RETRY fetches again, and any other status, such as
          // PENDING, ignores the click.
          switch (plusOneData.status) {
            case OK: 
            case UNKNOWN: 
              startPlusOneFlow();
              break;
            case RETRY:
              refreshCount();
              break;
            default: 
              break;
          }
        }
      }
    });
  }

  public final void setUrl(String url) {
    if (url == null) {
      throw new NullPointerException("URI must not be null.");
    }
    setUrl(Uri.parse(url));
  }

  public final void setUrl(Uri url) {
    if (url == null) {
      throw new NullPointerException("URI must not be null.");
    }
    Uri currentUri = this.plusOneData == null ? null : this.plusOneData.url;
    // Setting the same URL again does nothing; for a new one the old observer is removed first, so
    // updates for the old URL stop reaching this callback.
    if (!url.equals(currentUri)) {
      if (currentUri != null) {
        GooglePlus.getSharedInstance().unregisterUrlObserver(getContext(), currentUri, this.callback);
      }
      PlusOneData plusOneData =
        new PlusOneData.Builder().setUrl(url).setStatus(PlusOneData.Status.PENDING).build();
      this.callback.onDataChanged(plusOneData);
      refreshCount();
    }
  }

  public final void setSize(Size size) {
    // Changing size keeps the current state, just as setState keeps the current size.
    applyStyle(size, this.state);
  }

  private void setState(ButtonState type) {
    applyStyle(this.size, type);
  }

  /**
   * Rebuilds the whole child layout: both images reload, every child is removed and then re-added
   * in the order the size needs.
   */
  private void applyStyle(Size size, ButtonState type) {
    if (size == null) {
      throw new NullPointerException("Size must not be null.");
    }
    if (type == null) {
      throw new NullPointerException("Type must not be null.");
    }
    this.state = type;
    this.size = size;
    this.normalDrawable = this.drawableLoader.load(getContext(), getBackgroundBitmapName(size, this.state));
    this.pressedDrawable = DrawableLoader.createPressedDrawable(this.normalDrawable);
    removeAllViews();
    this.frame.setBackgroundDrawable(this.normalDrawable);
    this.frame.setLayoutParams(new LinearLayout.LayoutParams(this.normalDrawable.getIntrinsicWidth(), this.normalDrawable.getIntrinsicHeight()));
    this.countView.setBackgroundDrawable(this.drawableLoader.load(getContext(), getCountBackgroundName(size)));
    // TALL gets a 1px bottom margin under the bubble; every other size gets a 1px left gap between
    // the button and the bubble.
    this.countView.setLayoutParams(new LinearLayout.LayoutParams(this.countView.getBackground().getIntrinsicWidth(), this.countView.getBackground().getIntrinsicHeight()));
    ((LinearLayout.LayoutParams)this.countView.getLayoutParams()).bottomMargin = (size == Size.TALL ? 1 : 0);
    ((LinearLayout.LayoutParams)this.countView.getLayoutParams()).leftMargin = (size == Size.TALL ? 0 : 1);
    float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getCountTextSize(size),
        getContext().getResources().getDisplayMetrics());
    this.countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    // Bottom padding of 3dp, for TALL only; at density 2.0 that is 6px, and 0 for every other
    // size.
    this.countView.setPadding(0, 0, 0, (int)(3.0F * getContext().getResources().getDisplayMetrics().density) * (size == Size.TALL ? 1 : 0));
    // TALL stacks the bubble above the button vertically; every other size puts the bubble to the
    // right of the button.
    if (size == Size.TALL) {
      setOrientation(1);
      addView(this.countView);
      addView(this.frame);
    } else {
      setOrientation(0);
      addView(this.frame);
      addView(this.countView);
    }
    requestLayout();
  }

  protected final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Fetches again each time the view is attached, since detaching dropped the previous task.
    refreshCount();
  }

  protected final void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (this.plusOneData != null) {
      GooglePlus.getSharedInstance().unregisterUrlObserver(getContext(), this.plusOneData.url, this.callback);
    }
    cancelLoad();
  }
  
  protected final void drawableStateChanged() {
    super.drawableStateChanged();
    // Checks the drawable state for pressed and swaps the frame background; the normal image is
    // set again only if another image is showing.
    Drawable buttonDrawable = this.frame.getBackground();
    int[] stateSet = getDrawableState();
    boolean pressed = false;
    int i = 0;
    int length = stateSet.length;
    while (i < length) {
      int state = stateSet[i];
      if (state == android.R.attr.state_pressed) {
        pressed = true;
        break;
      }
      i++;
    }
    if (pressed) {
      this.frame.setBackgroundDrawable(this.pressedDrawable);
    } else if (!buttonDrawable.equals(this.normalDrawable)) {
      this.frame.setBackgroundDrawable(this.normalDrawable);
    }
  }

  private void startPlusOneFlow() {
    // startActivityForResult needs an Activity, so with any other context the click only logs an
    // error.
    if (!(getContext() instanceof Activity)) {
      Log.e("PlusOneButton", "Not connected to Activity.");
    } else {
      Activity activity = (Activity)getContext();
      // Version at least 0 fails only when no properly signed app is found, which prompts an
      // install; a signed app below the minimum version prompts an update.
      if(!GooglePlus.getSharedInstance().isPlusVersionAtLeast(getContext(), 0)) {
        PlusFallbacks.promptInstall(activity);
      } else if (!GooglePlus.getSharedInstance().isGooglePlusInstalled(getContext())) {
        PlusFallbacks.promptUpdate(activity);
      } else {
        Intent intent =
            GooglePlus.getSharedInstance().createDisplayRequest(getContext(), plusOneData).getIntent();
        if (intent != null) {
          try {
            // Request code is the masked package hash, so results from this flow can be told apart
            // in onActivityResult.
            activity.startActivityForResult(intent, GooglePlus.plusPackageHash);
          } catch (ActivityNotFoundException e) {
            Log.e("PlusOneButton", "Couldn't find Android Market.");
          }
        }
      }
    }
  }

  private void refreshCount() {
    if (this.plusOneData != null) {
      // Any earlier task is detached first, so only the latest fetch updates the button.
      cancelLoad();
      this.loadTask = new LoadCountTask(this);
      this.loadTask.execute(new Uri[] { this.plusOneData.url });
    }
  }

  /**
   * Count text size in sp: TALL 15, SMALL 11, STANDARD and MEDIUM 13.
   */
  private static int getCountTextSize(Size size) {
    int textSize = 13;
    switch (size) {
    case TALL: 
      textSize = 15;
      break;
    case STANDARD: 
      textSize = 13;
      break;
    case SMALL: 
      textSize = 11;
      break;
    case MEDIUM: 
      textSize = 13;
    }
    return textSize;
  }

  // Shows the count next to the button, or hides it when empty or annotations are off.
  final void setCount(CharSequence count) {
    if (!TextUtils.isEmpty(count) && this.annotation != Annotation.NONE) {
      this.countView.setVisibility(0);
      this.countView.setText(count);
    } else {
      // 8 is GONE, so an empty or hidden count takes no space, unlike the INVISIBLE start state.
      this.countView.setVisibility(8);
    }
  }

  /**
   * setState rebuilds the layout with the ON image; 4 hides the spinner but keeps its place.
   */
  final void showOnState() {
    setState(ButtonState.ON);
    this.frame.setBackgroundDrawable(this.normalDrawable);
    this.progressBar.setVisibility(4);
  }

  final void showOffState() {
    setState(ButtonState.OFF);
    this.frame.setBackgroundDrawable(this.normalDrawable);
    this.progressBar.setVisibility(4);
  }

  final void showErrorState() {
    setState(ButtonState.ERROR);
    this.frame.setBackgroundDrawable(this.normalDrawable);
    this.progressBar.setVisibility(4);
  }

  /**
   * Returns to the blank image with the spinner visible (0 is VISIBLE), which is the look used
   * while data loads.
   */
  final void resetButton() {
    setState(ButtonState.BLANK);
    this.frame.setBackgroundDrawable(this.normalDrawable);
    this.progressBar.setVisibility(0);
  }

  private static String getCountBackgroundName(Size size) {
    String name = "global_count_bubble_standard";
    switch (size) {
    case TALL: 
      name = "global_count_bubble_tall";
      break;
    case STANDARD: 
      name = "global_count_bubble_standard";
      break;
    case SMALL: 
      name = "global_count_bubble_small";
      break;
    case MEDIUM: 
      name = "global_count_bubble_medium";
    }
    return name;
  }

  /**
   * Maps size and state to an image resource name; ERROR and any other state use the disabled
   * image.
   */
  private static String getBackgroundBitmapName(Size size, ButtonState type) {
    String name;
    switch (size) {
    case TALL:
      switch (type) {
      case ON:
        name = "ic_plusone_tall_on";
        break;
      case OFF:
        name = "ic_plusone_tall_off";
        break;
      case BLANK:
        name = "ic_plusone_tall_off_blank";
        break;
      case ERROR:
      default:
        name = "ic_plusone_tall_disabled";
      } 
      break;
    case STANDARD:
      switch (type) {
      case ON:
        name = "ic_plusone_standard_on";
        break;
      case OFF:
        name = "ic_plusone_standard_off";
        break;
      case BLANK:
        name = "ic_plusone_standard_off_blank";
        break;
      case ERROR:
      default:
        name = "ic_plusone_standard_disabled";
      }
      break;
    case SMALL:
      switch (type) {
      case ON:
        name = "ic_plusone_small_on";
        break;
      case OFF:
        name = "ic_plusone_small_off";
        break;
      case BLANK:
        name = "ic_plusone_small_off_blank";
        break;
      case ERROR:
      default:
        name = "ic_plusone_small_disabled";
      }
      break;
    case MEDIUM:
      switch (type) {
      case ON:
        name = "ic_plusone_medium_on";
        break;
      case OFF:
        name = "ic_plusone_medium_off";
        break;
      case BLANK:
        name = "ic_plusone_medium_off_blank";
        break;
      case ERROR:
      default:
        name = "ic_plusone_medium_disabled";
      }
      break;
    default:
      name = "ic_plusone_standard_on";
    }
    return name;
  }

  /**
   * Detaches rather than cancels, so the background fetch still runs to the end but its
   * onPostExecute skips the button.
   */
  final void cancelLoad() {
    if (this.loadTask != null) {
      this.loadTask.detach();
      this.loadTask = null;
    }
  }
  
  public static enum Size {
    SMALL, MEDIUM, TALL, STANDARD;
  }

  public static enum Annotation {
    NONE, BUBBLE;
  }

  static enum ButtonState {
    ON,
    OFF,
    BLANK,
    ERROR;
  }

  /**
   * Loads one URL's record in the background. It keeps the application context for fetching, so
   * the work does not depend on the button; its button reference is cleared by detach.
   */
  static final class LoadCountTask
    extends AsyncTask<Uri, Void, PlusOneData> {
    private final Context appContext;
    private PlusOneButton button;

    public LoadCountTask(PlusOneButton button) {
      this.button = button;
      Context buttonContext = button.getContext();
      this.appContext = buttonContext.getApplicationContext();
    }

    public final void detach() {
      this.button = null;
    }

    protected final PlusOneData doInBackground(Uri[] params) {
      Set<Uri> uriSet = new HashSet<Uri>(Arrays.asList(params));
      Map<Uri, PlusOneData> result =
          GooglePlus.getSharedInstance().createBatchFetcher(this.appContext, uriSet).getResults();
      // The set holds just the one URL, so the result is looked up by that URL and is null if the
      // fetcher left it out.
      return result.get(params[0]);
    }

    protected final void onPostExecute(PlusOneData plusOneData) {
      if (this.button != null) {
        this.button.callback.onDataChanged(plusOneData);
        // Runs after the data change, so it reads the url from the button's current record to
        // register the observer.
        GooglePlus.getSharedInstance().registerUrlObserver(button.getContext(), button.plusOneData.url,
            button.callback);
      }
    }
  }
}
