/*
 * Shows remote images in ImageViews through the shared LazyImageLoader. The default drawable goes
 * up first, and the bitmap is scaled when a size is set. The url is stored as the view's tag, so a
 * late callback can tell whether the view still wants that image. A bitmap that get returns
 * directly is shown at once; otherwise the callback shows it when loading finishes.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.galvevio.youxi.loader.LazyImageLoader;

/**
 * 给ImageView显示网络图片：先显示默认图，加载完成后替换
 */
public class ImageLoader {
	private final LazyImageLoader mLoader;
	private final int mDefaultId;
	private final int mSize;
	private final boolean mSquare;

	public ImageLoader(Context context) {
		this(context, 0);
	}

	public ImageLoader(Context context, int defaultDrawableId) {
		this(context, defaultDrawableId, 0);
	}

	/**
	 * @param size 图片缩放为size×size，0为不缩放
	 */
	public ImageLoader(Context context, int defaultDrawableId, int size) {
		this(context, defaultDrawableId, size, true);
	}

	/**
	 * @param square false时按宽度size等比缩放
	 */
	public ImageLoader(Context context, int defaultDrawableId, int size, boolean square) {
		mLoader = LazyImageLoader.getInstance(context);
		mDefaultId = defaultDrawableId;
		mSize = size;
		mSquare = square;
	}

	public void displayImage(String id, final String url, final ImageView imageView) {
		// The tag must be set before the request, so the callback check compares against the
		// newest url.
		imageView.setTag(url);
		if (mDefaultId != 0) {
			imageView.setImageResource(mDefaultId);
		}
		// A blank url leaves the default image in place, or whatever image was there if no default
		// was given.
		if (StringUtils.isBlank(url)) {
			return;
		}
		Bitmap bitmap = mLoader.get(null, url, new LazyImageLoader.ImageLoaderCallback() {
			@Override
			public void refresh(String loadedUrl, Bitmap loaded) {
				// 列表复用的ImageView可能已换成别的图片
				if (loaded != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(scale(loaded));
				}
			}
		});
		if (bitmap != null) {
			imageView.setImageBitmap(scale(bitmap));
		}
	}

	/**
	 * Example: size 100 with a 400x300 bitmap gives 100x75 when square is false, and 100x100 when
	 * it is true.
	 */
	private Bitmap scale(Bitmap bitmap) {
		if (mSize <= 0 || bitmap.getWidth() == 0) {
			return bitmap;
		}
		// Multiplying before dividing keeps integer precision: 300*100/400 = 75.
		int height = mSquare ? mSize : bitmap.getHeight() * mSize / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, mSize, Math.max(height, 1), true);
	}
}
