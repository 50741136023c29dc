/*
 * Draws a horizontal track with two round thumbs and lets the user drag them to pick a sub-range
 * between two fixed bounds. The selection is held as two fractions from 0 to 1. normalizedToScreen
 * and screenToNormalized map these fractions to and from pixels inside the padding, and
 * valueToNormalized and normalizedToValue map them to and from numbers between the bounds. A touch
 * picks a thumb in evalPressedThumb, later moves update it through trackTouchEvent, and onDraw
 * paints from the same fractions and pressed state. The listener is told on release, and also on
 * every move when notifying while dragging is on.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs selecting a range between an absolute minimum and maximum. Values
 * keep the number type of the absolute minimum (Integer, Long, Float, Double, Short, Byte).
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Told about the selected range when a thumb is released, or while dragging when enabled.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        public void rangeSeekBarValuesChanged(T minValue, T maxValue);
    }

    private static final int LINE_COLOR = Color.GRAY;
    private static final int RANGE_COLOR = Color.rgb(51, 181, 229);
    private static final int THUMB_COLOR = Color.WHITE;
    private static final int THUMB_PRESSED_COLOR = Color.rgb(51, 181, 229);

    /**
     * Kept only for its runtime class, which normalizedToValue uses to choose the type of the
     * values it returns.
     */
    private final T mAbsoluteMinValue;
    /**
     * Both bounds are converted once to doubles, so every conversion works in a single number
     * type.
     */
    private final double mAbsoluteMin;
    private final double mAbsoluteMax;

    // Selected positions between 0 (absolute minimum) and 1 (absolute maximum).
    private double mNormalizedMin = 0d;
    /**
     * The setters and dragging keep mNormalizedMin <= mNormalizedMax. Both start at the ends, so
     * the whole range is selected at first.
     */
    private double mNormalizedMax = 1d;

    /**
     * Reused for the track, the range and the thumbs. mRect likewise holds whichever rectangle is
     * being drawn at the moment.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;
    private final float mLineHeight;
    private final RectF mRect = new RectF();

    /**
     * Drag state shared by touch handling and drawing: null when no thumb is held, TRUE for the
     * lower thumb and FALSE for the upper one.
     */
    private Boolean mPressedMinThumb = null;
    private boolean mNotifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        mAbsoluteMinValue = absoluteMinValue;
        mAbsoluteMin = absoluteMinValue.doubleValue();
        mAbsoluteMax = absoluteMaxValue.doubleValue();
        float density = context.getResources().getDisplayMetrics().density;
        // Pixel sizes come from density-independent sizes, so at density 2 the thumb radius is 24
        // px and the track is 8 px tall.
        mThumbRadius = 12 * density;
        mLineHeight = 4 * density;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setNotifyWhileDragging(boolean flag) {
        mNotifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public T getSelectedMinValue() {
        return normalizedToValue(mNormalizedMin);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(mNormalizedMax);
    }

    /**
     * Moves the lower thumb; it never passes the upper one.
     */
    public void setSelectedMinValue(T value) {
        // Example with bounds 0..100 and the upper thumb at 0.6: value 80 gives 0.8, which is
        // capped at 0.6 so the thumbs meet. Value -10 gives -0.1, which is raised to 0.
        mNormalizedMin = Math.max(0d, Math.min(1d, Math.min(valueToNormalized(value), mNormalizedMax)));
        invalidate();
    }

    /**
     * Moves the upper thumb; it never passes the lower one.
     */
    public void setSelectedMaxValue(T value) {
        // The value is raised to the lower thumb first and then held within 0..1, so a value above
        // the maximum puts the thumb at the right end.
        mNormalizedMax = Math.max(0d, Math.min(1d, Math.max(valueToNormalized(value), mNormalizedMin)));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint, a fixed 200 px is used.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Tall enough for one thumb diameter plus vertical padding, for example 48 px plus padding
        // at a 24 px radius. A given height only ever lowers this, even when it is an exact size.
        int height = (int) (2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        // The track is inset by one thumb radius on each side, so a thumb centred at either end
        // stays inside the view.
        float left = getPaddingLeft() + mThumbRadius;
        float right = getWidth() - getPaddingRight() - mThumbRadius;

        // whole line
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(LINE_COLOR);
        mRect.set(left, centerY - mLineHeight / 2, right, centerY + mLineHeight / 2);
        canvas.drawRect(mRect, mPaint);

        // selected range
        float minX = normalizedToScreen(mNormalizedMin);
        float maxX = normalizedToScreen(mNormalizedMax);
        mPaint.setColor(RANGE_COLOR);
        mRect.set(minX, centerY - mLineHeight / 2, maxX, centerY + mLineHeight / 2);
        canvas.drawRect(mRect, mPaint);

        // Thumbs are drawn last so they cover the ends of the range bar. Only the thumb being
        // dragged uses the pressed colour; with no drag, both are plain.
        drawThumb(canvas, minX, centerY, Boolean.TRUE.equals(mPressedMinThumb));
        drawThumb(canvas, maxX, centerY, Boolean.FALSE.equals(mPressedMinThumb));
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(pressed ? THUMB_PRESSED_COLOR : THUMB_COLOR);
        canvas.drawCircle(x, y, mThumbRadius, mPaint);
        // A second pass outlines the filled circle in the track colour.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(LINE_COLOR);
        canvas.drawCircle(x, y, mThumbRadius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so the touch is not consumed here.
        if (!isEnabled()) {
            return false;
        }

        // ACTION_MASK removes the pointer index bits. Pointer-down and pointer-up events match no
        // case and fall through to return true.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mPressedMinThumb = evalPressedThumb(event.getX());
                if (mPressedMinThumb == null) {
                    // A touch on neither thumb is left to View's own handling, and its result is
                    // returned.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                // Keep a surrounding list from taking over the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Tracking on the down event makes the held thumb jump to the finger at once.
                trackTouchEvent(event);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves without a held thumb change nothing.
                if (mPressedMinThumb != null) {
                    trackTouchEvent(event);
                    if (mNotifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPressedMinThumb != null) {
                    // The final position is tracked before the drag state is cleared. The listener
                    // is always told on release, whether or not it was told during the drag.
                    trackTouchEvent(event);
                    mPressedMinThumb = null;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps the position reached by the last move and tells no
                // listener.
                mPressedMinThumb = null;
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Both values go through normalizedToValue, so whole-number types arrive rounded.
     */
    private void notifyListener() {
        if (mListener != null) {
            mListener.rangeSeekBarValuesChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    /**
     * TRUE for the lower thumb, FALSE for the upper one, null when the touch is on neither. When
     * both are hit the nearer wins; on overlapping thumbs the side of the touch decides, and at
     * the right end the lower thumb is taken since only it can move.
     */
    private Boolean evalPressedThumb(float touchX) {
        float minX = normalizedToScreen(mNormalizedMin);
        float maxX = normalizedToScreen(mNormalizedMax);
        // The hit zone is 1.5 thumb radii on either side of a thumb centre, for example 36 px at a
        // 24 px radius. Only horizontal distance counts.
        boolean minHit = Math.abs(touchX - minX) <= mThumbRadius * 1.5f;
        boolean maxHit = Math.abs(touchX - maxX) <= mThumbRadius * 1.5f;
        if (minHit && maxHit) {
            float toMin = Math.abs(touchX - minX);
            float toMax = Math.abs(touchX - maxX);
            if (toMin != toMax) {
                return toMin < toMax ? Boolean.TRUE : Boolean.FALSE;
            }
            // Equal distances, for example thumbs at 100 and 130 px and a touch at 115: touchX is
            // not left of the lower thumb, so the upper thumb is taken unless it sits at the right
            // end.
            return touchX < minX || mNormalizedMax >= 1d ? Boolean.TRUE : Boolean.FALSE;
        } else if (minHit) {
            return Boolean.TRUE;
        } else if (maxHit) {
            return Boolean.FALSE;
        }
        return null;
    }

    private void trackTouchEvent(MotionEvent event) {
        double normalized = screenToNormalized(event.getX());
        if (Boolean.TRUE.equals(mPressedMinThumb)) {
            // The lower thumb stops at the upper one and the upper thumb stops at the lower one.
            // screenToNormalized already keeps both within 0..1.
            mNormalizedMin = Math.min(normalized, mNormalizedMax);
        } else {
            mNormalizedMax = Math.max(normalized, mNormalizedMin);
        }
        invalidate();
    }

    private float normalizedToScreen(double normalized) {
        float left = getPaddingLeft() + mThumbRadius;
        // The usable width excludes padding and one thumb radius per side. A view 500 px wide with
        // no padding and a 24 px radius gives 452 px, so 0.5 maps to 24 + 226 = 250.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
        return (float) (left + normalized * width);
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
        // A zero or negative usable width, as before layout or in a very narrow view, would divide
        // by zero or invert the mapping, so every touch maps to the left end instead.
        if (width <= 0) {
            return 0d;
        }
        double result = (x - getPaddingLeft() - mThumbRadius) / width;
        // Touches beyond the ends of the track pin the thumb to 0 or 1.
        return Math.max(0d, Math.min(1d, result));
    }

    private double valueToNormalized(T value) {
        // Equal bounds would divide by zero, so every value maps to the left end.
        if (mAbsoluteMax == mAbsoluteMin) {
            return 0d;
        }
        // Values outside the bounds give fractions outside 0..1, which the setters clamp.
        return (value.doubleValue() - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin);
    }

    /**
     * Converts a position back to a value of the absolute minimum's number type; whole-number
     * types are rounded to the nearest step.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Example: Integer bounds 0..10 and fraction 0.26 give v = 2.6, which is returned as 3.
        // Float and Double keep the unrounded value.
        double v = mAbsoluteMin + normalized * (mAbsoluteMax - mAbsoluteMin);
        Number result;
        if (mAbsoluteMinValue instanceof Integer) {
            result = Integer.valueOf((int) Math.round(v));
        } else if (mAbsoluteMinValue instanceof Long) {
            result = Long.valueOf(Math.round(v));
        } else if (mAbsoluteMinValue instanceof Short) {
            result = Short.valueOf((short) Math.round(v));
        } else if (mAbsoluteMinValue instanceof Byte) {
            result = Byte.valueOf((byte) Math.round(v));
        } else if (mAbsoluteMinValue instanceof Float) {
            result = Float.valueOf((float) v);
        } else {
            result = Double.valueOf(v);
        }
        return (T) result;
    }
}
