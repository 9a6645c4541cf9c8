/*
 * Clips its image to a circle whose diameter is the view width.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片：按宽度画圆，高度变小时只露出圆的上部（下载进度的圆形按钮）
 */
public class CircleImageView extends ImageView {
	private final Path mPath = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centre and radius both come from the width: at width 100 the circle sits at (50,50) with
		// radius 50, so a height of 30 shows only its top 30 pixels.
		float r = getWidth() / 2f;
		mPath.reset();
		mPath.addCircle(r, r, r, Path.Direction.CW);
		canvas.clipPath(mPath);
		super.onDraw(canvas);
	}
}
