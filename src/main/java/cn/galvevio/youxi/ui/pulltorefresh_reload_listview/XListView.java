/*
 * Adds a text header and footer to a ListView. Releasing a downward drag at the top of the list
 * starts onRefresh, and clicking the footer starts onLoadMore. The refreshing and loading flags
 * keep the two from overlapping. They also block repeats until the owner calls stopRefresh or
 * stopLoadMore, or reset for both.
 */
package cn.galvevio.youxi.ui.pulltorefresh_reload_listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉表头刷新、点底部“加载更多”翻页的ListView。表头占第0行，数据从第1行开始
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private final TextView header;
	private final TextView footer;
	private IXListViewListener listener;
	private boolean refreshing = false;
	private boolean loading = false;
	private float downY;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = newRow(context);
		footer = newRow(context);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loading && !refreshing && listener != null) {
					loading = true;
					footer.setText("正在加载...");
					listener.onLoadMore();
				}
			}
		});
		// Both rows are added as not selectable; the header takes position 0, and the footer stays
		// hidden until setPullLoadEnable(true).
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		reset();
		setPullLoadEnable(false);
	}

	private static TextView newRow(Context context) {
		TextView row = new TextView(context);
		row.setGravity(Gravity.CENTER);
		row.setPadding(0, 20, 0, 20);
		return row;
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 有下一页时显示“加载更多”
	 */
	public void setPullLoadEnable(boolean enable) {
		footer.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * 表头显示为正在刷新
	 */
	public void prepareRefresh() {
		// Shows the refreshing state and blocks a pull or footer load without calling onRefresh,
		// for a load the owner starts itself.
		refreshing = true;
		header.setText("正在刷新...");
	}

	public void startRefresh() {
		prepareRefresh();
		if (listener != null) {
			listener.onRefresh();
		}
	}

	public void stopRefresh() {
		refreshing = false;
		header.setText("下拉刷新");
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("加载更多");
	}

	public void reset() {
		stopRefresh();
		stopLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && !refreshing && !loading
				&& getFirstVisiblePosition() == 0 && ev.getRawY() - downY > header.getHeight() + 40) {
			startRefresh();
		}
		return super.onTouchEvent(ev);
	}
}
