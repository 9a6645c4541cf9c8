/*
 * Renders a drawable into a new ARGB bitmap of the requested size and wraps it as a
 * BitmapDrawable.
 */
package cn.galvevio.youxi.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableUtil {
	/**
	 * 缩放到指定宽高的新Drawable
	 */
	public static Drawable getScaledDrawable(Drawable drawable, int width, int height) {
		// Sizes below 1 are raised to 1, because createBitmap rejects zero or negative dimensions.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// This also changes the bounds of the drawable passed in, and they stay changed after the
		// call.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return new BitmapDrawable(null, bitmap);
	}
}
