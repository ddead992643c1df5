/*
 * Draws the drawable held in its public field, and nothing while that field is null, so other code
 * can set the image later.
 */
package com.ny33333.sdprice.common;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Stands in the text for an image that is still loading; draws whatever drawable it holds now.
 */
public class URLDrawable extends BitmapDrawable {
	public Drawable drawable;

	@Override
	public void draw(Canvas canvas) {
		if (drawable != null) {
			drawable.draw(canvas);
		}
	}
}
