/*
 * An image button that shows the share icon, swaps in a pressed version while it is held, and
 * sends clicks to a ShareClickListener. Each of the three constructors runs the same setup: a
 * transparent background, no padding, the standard-size icon and the click listener. shareIntent
 * stays null until setShareIntent builds it from a ShareIntentBuilder. Icons come from the
 * singleton's shared drawable loader, so they are loaded the same way as PlusOneButton's images.
 */
package com.google.api.android.plus;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public final class ShareButton extends ImageButton {
  private Drawable pressedDrawable;
  private Drawable normalDrawable;
  private Size size;
  Intent shareIntent;

  public ShareButton(Context context) {
    super(context);
    size = Size.STANDARD;
    setClickable(true);
    setFocusable(true);
    ColorDrawable color = new ColorDrawable();
    // A fully transparent background, so only the icon image is drawn.
    color.setAlpha(0);
    setBackgroundDrawable(color);
    setPadding(0, 0, 0, 0);
    // Loads the icon and its pressed version; the button needs both before it handles any press.
    setSize(Size.STANDARD);
    setOnClickListener(new ShareClickListener(this));
    // Runs only after super and setup, which already used the context.
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }
  }

  public ShareButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    size = Size.STANDARD;
    setClickable(true);
    setFocusable(true);
    ColorDrawable color = new ColorDrawable();
    color.setAlpha(0);
    setBackgroundDrawable(color);
    setPadding(0, 0, 0, 0);
    setSize(Size.STANDARD);
    setOnClickListener(new ShareClickListener(this));
  }

  public ShareButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    size = Size.STANDARD;
    setClickable(true);
    setFocusable(true);
    ColorDrawable color = new ColorDrawable();
    color.setAlpha(0);
    setBackgroundDrawable(color);
    setPadding(0, 0, 0, 0);
    setSize(Size.STANDARD);
    setOnClickListener(new ShareClickListener(this));
  }

  public final void setShareIntent(ShareIntentBuilder builder) {
    if (builder == null) {
      throw new NullPointerException("Builder must not be null.");
    }
    // The intent is built once, when this method is called, and stored for later clicks.
    shareIntent = builder.build();
  }

  public final void setSize(Size size) {
    if (size == null) {
      throw new NullPointerException("Size must not be null.");
    }
    this.size = size;
    // LARGE loads ic_share_large, and STANDARD loads ic_share.
    normalDrawable = GooglePlus.getSharedInstance().getDrawableLoader(getContext())
        .load(getContext(), this.size == Size.LARGE ? "ic_share_large"
                                                    : "ic_share");
    pressedDrawable = DrawableLoader.createPressedDrawable(normalDrawable);
    setImageDrawable(normalDrawable);
  }

  protected final void drawableStateChanged() {
    super.drawableStateChanged();
    // Same press check as PlusOneButton, but it swaps the image, not the background; the normal
    // icon is set again only when another image is showing.
    Drawable buttonDrawable = getDrawable();
    
    int[] stateSet = getDrawableState();
    boolean pressed = false;
    for (int stateValue : stateSet) {
      if (stateValue == android.R.attr.state_pressed) {
        pressed = true;
        break;
      }
    }
    if (pressed) {
      setImageDrawable(pressedDrawable);
    } else if (!buttonDrawable.equals(normalDrawable)) {
      setImageDrawable(normalDrawable);
    }
  }
  
  public static enum Size {
    STANDARD, LARGE;
  }
}
