/*
 * Starts from the text size read at construction and, each time the text or the width changes,
 * steps that size down one pixel at a time. It stops when a measured copy of the text fits the
 * space inside the padding, or when the size reaches the sp floor.
 */
package com;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size its layout gives down to a floor, until the text
 * fits its width.
 */
public class AutoFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    private float maxTextSize;

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(w);
    }

    private void fit(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // The constructor's own setText comes before maxTextSize is known, and before any width.
        if (available <= 0 || maxTextSize == 0) {
            return;
        }
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        // A copy, so trial sizes never touch the view's own paint. The text is measured as one
        // line, ignoring wrapping, and the loop can end up to one pixel under the floor.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size > minTextSize && paint.measureText(getText().toString()) > available) {
            size--;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
