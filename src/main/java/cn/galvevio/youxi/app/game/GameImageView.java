/*
 * Plain ImageView subclass with the two constructors needed to create it from code or inflate it
 * from a layout.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 游戏详情截图（布局中使用）
 */
public class GameImageView extends ImageView {
	public GameImageView(Context context) {
		super(context);
	}

	public GameImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
