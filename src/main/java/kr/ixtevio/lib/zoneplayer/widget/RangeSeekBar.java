/*
 * Draws a horizontal track with a position thumb and an optional A-B repeat band, all kept as long
 * values between mMin and mMax and mapped to x by xOf. The player pushes the position with
 * setCurrentValue, which is ignored during a drag. Touches move the position through valueAt and
 * report to the listener, and the final position is sent on release. setRepeatRange cycles through
 * start, end and clear, and toValue turns values back into the Number type given to
 * setRangeValues.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The player's seek bar: the position between min and max, moved by dragging, and an A-B repeat
 * range set with setRepeatRange.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, Object minValue, Object maxValue);

        void onStopTrackingTouch(RangeSeekBar rangeSeekBar, Object value);
    }

    /** A repeat range shorter than this (ms) is refused. */
    private static final long MIN_REPEAT_LENGTH = 3000;

    /**
     * Results of setRepeatRange; the negative ones leave the stored range as it was.
     */
    public static final int REPEAT_INVALID = -2;
    public static final int REPEAT_TOO_SHORT = -1;
    public static final int REPEAT_RESET = 1001;
    public static final int REPEAT_START = 1002;
    public static final int REPEAT_END = 1003;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, used for the 8dp padding, the 3dp track, the 7dp thumb radius and the 2dp
     * start marker.
     */
    private final float mDensity;
    private T mAbsoluteMin;
    private T mAbsoluteMax;
    private long mMin = 0;
    private long mMax = 100;
    private long mCurrent = 0;
    /**
     * -1 means unset; an end is only ever set while a start is set.
     */
    private long mRepeatStart = -1;
    private long mRepeatEnd = -1;
    private boolean mDragging;
    private OnRangeSeekBarChangeListener mListener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setOnRangeSeekBarListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    public void setRangeValues(T min, T max) {
        mAbsoluteMin = min;
        mAbsoluteMax = max;
        mMin = min.longValue();
        // Max is raised to min if it is lower, so mMax - mMin is never negative; e.g. (100, 50)
        // gives a 100..100 bar.
        mMax = Math.max(max.longValue(), mMin);
        invalidate();
    }

    /** Moves the position, unless the user is dragging it. */
    public void setCurrentValue(int value) {
        // Skipping updates during a drag keeps playback ticks from pulling the thumb away from the
        // finger.
        if (!mDragging) {
            mCurrent = clamp(value);
            invalidate();
        }
    }

    /**
     * Sets the repeat start, then the end, then clears them.
     * @return REPEAT_START, REPEAT_END, REPEAT_RESET, REPEAT_INVALID (outside the range or before the
     * start), REPEAT_TOO_SHORT
     */
    public int setRepeatRange(int position) {
        // With both ends set, any call clears them, even one with an out-of-range position.
        if (mRepeatStart >= 0 && mRepeatEnd >= 0) {
            mRepeatStart = mRepeatEnd = -1;
            invalidate();
            return REPEAT_RESET;
        }
        if (position < mMin || position > mMax) {
            return REPEAT_INVALID;
        }
        if (mRepeatStart < 0) {
            mRepeatStart = position;
            invalidate();
            return REPEAT_START;
        }
        // Example with start 10000: 9000 is INVALID, 12000 is TOO_SHORT (2000 < 3000) and keeps
        // the start, and 13000 sets the end; a position equal to the start is TOO_SHORT.
        if (position < mRepeatStart) {
            return REPEAT_INVALID;
        }
        if (position - mRepeatStart < MIN_REPEAT_LENGTH) {
            return REPEAT_TOO_SHORT;
        }
        mRepeatEnd = position;
        invalidate();
        return REPEAT_END;
    }

    public void resetSelectedValues() {
        mCurrent = mMin;
        mRepeatStart = mRepeatEnd = -1;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                // Stops a scrolling parent from taking over the gesture once the thumb is grabbed.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                mCurrent = valueAt(event.getX());
                invalidate();
                // Moves report through onRangeSeekBarValuesChanged; the position itself reaches
                // the listener only on release.
                if (mListener != null) {
                    mListener.onRangeSeekBarValuesChanged(this, toValue(mMin), toValue(mMax));
                }
                return true;
            case MotionEvent.ACTION_UP:
                mCurrent = valueAt(event.getX());
                mDragging = false;
                invalidate();
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this, toValue(mCurrent));
                }
                return true;
            // A cancelled drag ends without a report, and the thumb stays at the last moved value
            // until setCurrentValue runs again.
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float padding = 8 * mDensity;
        float width = getWidth() - 2 * padding;
        float centerY = getHeight() / 2f;
        float lineHeight = 3 * mDensity;

        // Drawn back to front: gray track, yellow repeat band at twice the track height, blue
        // played part, then the white thumb on top.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.GRAY);
        canvas.drawRect(padding, centerY - lineHeight / 2, padding + width, centerY + lineHeight / 2, mPaint);
        if (mRepeatStart >= 0) {
            // With only the start set, the band is a 2dp marker at the start.
            float end = mRepeatEnd >= 0 ? xOf(mRepeatEnd, padding, width) : xOf(mRepeatStart, padding, width) + 2 * mDensity;
            mPaint.setColor(Color.YELLOW);
            canvas.drawRect(xOf(mRepeatStart, padding, width), centerY - lineHeight, end, centerY + lineHeight, mPaint);
        }
        float x = xOf(mCurrent, padding, width);
        mPaint.setColor(Color.rgb(0x29, 0x9B, 0xE8));
        canvas.drawRect(padding, centerY - lineHeight / 2, x, centerY + lineHeight / 2, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, centerY, 7 * mDensity, mPaint);
    }

    private float xOf(long value, float padding, float width) {
        // A linear map; e.g. with range 0..60000, density 1 (padding 8) and width 300, the value
        // 30000 lands at x 158. A zero-width range puts everything at the left edge.
        return mMax > mMin ? padding + width * (value - mMin) / (mMax - mMin) : padding;
    }

    private long valueAt(float x) {
        float padding = 8 * mDensity;
        float width = getWidth() - 2 * padding;
        // Before layout the width can be zero or negative, so the position falls back to min.
        if (width <= 0) {
            return mMin;
        }
        // The ratio is clamped to 0..1, so touches past either end snap to min or max; x 158 with
        // padding 8 and width 300 gives 0.5.
        float ratio = Math.max(0f, Math.min(1f, (x - padding) / width));
        return clamp(mMin + Math.round(ratio * (mMax - mMin)));
    }

    private long clamp(long value) {
        return Math.max(mMin, Math.min(mMax, value));
    }

    private Object toValue(long value) {
        // Boxes by the type of the min given to setRangeValues: Long stays long, Double or Float
        // become double, and anything else (or no range set) becomes int.
        if (mAbsoluteMin instanceof Long) {
            return value;
        } else if (mAbsoluteMin instanceof Double || mAbsoluteMin instanceof Float) {
            return (double) value;
        }
        return (int) value;
    }
}
