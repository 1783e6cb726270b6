/*
 * Clips the image to a rounded rectangle the size of the view, with the radius converted from 6dp
 * to pixels once at construction.
 */
package com.meldera.kycar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * ImageView with rounded corners (6dp), used for the food pictures.
 */
public class CustomImageView extends ImageView {
	private Path clipPath = new Path();
	private RectF rect = new RectF();
	private float radius;

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// At a screen density of 3, the radius comes to 18 px.
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on every draw so that a size change is picked up. save and restore
		// keep the clip from affecting anything drawn after the image. The background is drawn
		// before onDraw, so it stays square.
		clipPath.reset();
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
