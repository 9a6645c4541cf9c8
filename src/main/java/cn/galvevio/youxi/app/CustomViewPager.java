/*
 * Adds no behavior to ViewPager. Its two constructors only pass through to the superclass, for
 * creation in code and for XML inflation.
 */
package cn.galvevio.youxi.app;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 主界面的ViewPager，GameHallMainActivity通过反射替换它的Scroller
 */
public class CustomViewPager extends ViewPager {
	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
