package com.bravalio.platform.android.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint.Style;
import android.text.TextPaint;
import android.widget.TextView;

/** A TextView that draws its text over an outline of strokeColor. */
public class StrokeTextView extends TextView {
	private int strokeColor;
	private boolean drawingStroke = false;

	public StrokeTextView(Context context, int strokeColor, int textColor) {
		super(context);
		this.strokeColor = strokeColor;
		setTextColor(textColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws the text twice: first stroked in the outline colour, then filled in its own colour.
		TextPaint paint = getPaint();
		ColorStateList textColors = getTextColors();
		drawingStroke = true;
		setTextColor(strokeColor);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(XinydUtils.dip2px(getContext(), 3));
		super.onDraw(canvas);
		setTextColor(textColors);
		paint.setStyle(Style.FILL);
		drawingStroke = false;
		super.onDraw(canvas);
	}

	@Override
	public void invalidate() {
		// setTextColor asks for a redraw; inside onDraw that would draw again without end.
		if(!drawingStroke){
			super.invalidate();
		}
	}
}
