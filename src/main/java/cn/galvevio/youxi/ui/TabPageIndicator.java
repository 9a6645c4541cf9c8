/*
 * Builds one equal-width text tab per pager page inside a horizontal scroll view and keeps the
 * selected tab in step with the pager's current page. Binding registers the indicator as the
 * pager's page change listener. Other code must therefore pass its listener to
 * setOnPageChangeListener, which receives every event forwarded from here. A tab click moves the
 * pager; the pager's onPageSelected then calls back into setCurrentItem, which restyles the tabs.
 */
package cn.galvevio.youxi.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;

/**
 * ViewPager上方的一排标签，标题取自PagerAdapter.getPageTitle；点标签翻页，翻页时选中对应标签
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Kept across notifyDataSetChanged so the rebuilt tabs reselect the same page.
	 */
	private int mSelectedTabIndex;

	private final OnClickListener mTabClickListener = new OnClickListener() {
		public void onClick(View view) {
			// The tag holds the tab's page index, set when the tabs are built.
			mViewPager.setCurrentItem((Integer) view.getTag());
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager view) {
		if (mViewPager == view) {
			return;
		}
		// Tabs are built from the adapter right after binding, so a pager without an adapter is
		// rejected here.
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	public void notifyDataSetChanged() {
		// All tabs are rebuilt from scratch, picking up any change in page count or titles.
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setTag(i);
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setBackgroundResource(CommonUtils.getDrawable(getContext(), "gamehall_manager_tab_bg"));
			tab.setOnClickListener(mTabClickListener);
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Clamped when pages were removed: selected 4 with 3 pages becomes 2.
		if (mSelectedTabIndex >= adapter.getCount()) {
			mSelectedTabIndex = adapter.getCount() - 1;
		}
		setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mSelectedTabIndex = item;
		mViewPager.setCurrentItem(item);
		// Each tab is marked selected and given the selected colour only if its index matches
		// item.
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			tab.setSelected(i == item);
			tab.setTextColor(CommonUtils.getColor(getContext(), i == item ? "gamehall_manager_tab_selected"
					: "gamehall_manager_tab_normal"));
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
