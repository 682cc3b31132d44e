/*
 * A ProgressBar that, when inflated from XML through the two-argument constructor, starts at
 * progress 12 and secondary progress 20 of a maximum of 30. The context-only constructor keeps the
 * ProgressBar defaults.
 */
package com.fenrivex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {

	private Paint textPaint;

	public TextProgressBar(Context context) {
		super(context);
		textPaint = new Paint();
		textPaint.setColor(Color.RED);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint = new Paint();
		textPaint.setColor(Color.RED);
		this.setMax(30);
		this.setProgress(12);
		this.setSecondaryProgress(20);
	}
}
