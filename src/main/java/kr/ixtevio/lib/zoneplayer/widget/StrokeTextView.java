/*
 * Paints the text twice per frame, first as a black outline and then filled with the view's own
 * colors on top, so the fill covers the inner half of the stroke.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text with a dark outline, readable over any video frame.
 */
public class StrokeTextView extends AppCompatTextView {

    private boolean mDrawingStroke;

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ColorStateList textColors = getTextColors();
        mDrawingStroke = true;
        getPaint().setStyle(Paint.Style.STROKE);
        // Stroke width follows the text size, e.g. 24px text gives a 3px outline.
        getPaint().setStrokeWidth(getTextSize() / 8f);
        setTextColor(Color.BLACK);
        super.onDraw(canvas);
        getPaint().setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        super.onDraw(canvas);
        mDrawingStroke = false;
    }

    @Override
    public void invalidate() {
        // setTextColor invalidates the view, so suppressing that during onDraw stops the two color
        // swaps from scheduling endless redraws.
        if (!mDrawingStroke) {
            super.invalidate();
        }
    }
}
