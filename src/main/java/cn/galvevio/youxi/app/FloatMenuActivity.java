package cn.galvevio.youxi.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.FloatMenuItem;
import cn.galvevio.youxi.util.FloatMenuItemBean;
import cn.galvevio.youxi.util.FloatMenuItemUtils;
import cn.galvevio.youxi.util.MemoryUtil;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Full-screen menu with six items. The static menuClosed flag is false from onCreate until
 * closeMenu runs.
 */
public class FloatMenuActivity extends FragmentActivity {

	protected static boolean menuClosed = true;

	private FloatMenuItem menuItem1;
	private FloatMenuItem menuItem2;
	private FloatMenuItem menuItem3;
	private FloatMenuItem menuItem4;
	private FloatMenuItem menuItem6;

	ArrayList menuItems = null;
	Context context;
	private ViewGroup rootView;

	private FloatMenuItem menuItem5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		menuClosed = false;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(CommonUtils.getLayout(this, "gamehall_float_menu"));
		this.context = this;

		rootView = (ViewGroup) findViewById(CommonUtils.getId(context,
				"root_view"));
		rootView.setOnClickListener(new FloatMenuClickListener(this));
		menuItem1 = (FloatMenuItem) findViewById(CommonUtils.getId(
						context, "item_1"));
		menuItem2 = (FloatMenuItem) findViewById(CommonUtils
				.getId(context, "item_2"));
		menuItem3 = (FloatMenuItem) findViewById(CommonUtils
				.getId(context, "item_3"));
		menuItem4 = (FloatMenuItem) findViewById(CommonUtils
				.getId(context, "item_4"));
		menuItem5 = (FloatMenuItem) findViewById(CommonUtils
				.getId(context, "item_5"));
		menuItem6 = (FloatMenuItem) findViewById(CommonUtils
				.getId(context, "item_6"));
		// Drops this class's red-dot entry first, so the loop below registers only the current
		// sixth item's dot.
		if (FloatView.redDotViews != null) {
			FloatView.redDotViews.remove(FloatMenuActivity.class.getName());
		}
		// Indices 0-5 must agree with getMenuItem, getItemSelector and getItemName.
		// FloatMenuItemUtils.DEFAULT_MENU_TITLES needs at least six entries.
		for (int n = 0; n < FloatMenuItemUtils.MAX_COUNT; n++) {
			FloatMenuItem floatMenuItem = getMenuItem(n);
			floatMenuItem.setItemText(FloatMenuItemUtils.DEFAULT_MENU_TITLES[n]);
			floatMenuItem
					.setItemIcon(getItemSelector(n));
			floatMenuItem.setBackgroundResource(CommonUtils.getDrawable(
					context,
					FloatMenuActivity.getItemName(n)));
			floatMenuItem.setOnClickListener(new MenuItemClickListener(
					this, n));
			// only the last item keeps its red dot
			if (n == 5) {
				if (FloatView.redDotViews != null) {
					FloatView.redDotViews.addRedDot(FloatMenuActivity.class
							.getName(), floatMenuItem.redDot);
				}

				continue;
			}

			floatMenuItem.redDot.setVisibility(View.INVISIBLE);
		}

		if (FloatView.redDotViews != null) {
			Log.i("bug1", "after fixed loop FloatView.redDotViews.size->"
					+ FloatView.redDotViews.size());
		}

		Log.i("bug1", "after fixed loop FloatView.redDotViews->"
				+ FloatView.redDotViews);

		// The menu loader is started before FloatMenuItemUtils.refresh is called.
		MenuLoadCallback menuLoadCallback = new MenuLoadCallback(
				this);
		MenuLoaderThread menuLoaderThread = new MenuLoaderThread(
				this, menuLoadCallback);
		menuLoaderThread.start();
		FloatMenuItemUtils.refresh(this.context);
	}

	/**
	 * Case 4 falls out of the switch to item 5. Every value outside 0-4, including 5 and
	 * negatives, returns item 6.
	 */
	final FloatMenuItem getMenuItem(int n) {
		switch (n) {
			default: {
				return this.menuItem6;
			}
			case 0: {
				return this.menuItem1;
			}
			case 1: {
				return this.menuItem2;
			}
			case 2: {
				return this.menuItem3;
			}
			case 3: {
				return this.menuItem4;
			}
			case 4: {
			}
		}
		return this.menuItem5;
	}

	/**
	 * Same shape as getMenuItem: 4 falls through to the jiasu selector, and every other value
	 * outside 0-3 gets the wd selector.
	 */
	final int getItemSelector(int n) {
		switch (n) {
			default: {
				return CommonUtils.getDrawable(this.context,
						"gamehall_popup_menu_wd_selector");
			}
			case 0: {
				return CommonUtils.getDrawable(this.context,
						"gamehall_popup_menu_lb_selector");
			}
			case 1: {
				return CommonUtils.getDrawable(this.context,
						"gamehall_popup_menu_gl_selector");
			}
			case 2: {
				return CommonUtils.getDrawable(this.context,
						"gamehall_popup_menu_lt_selector");
			}
			case 3: {
				return CommonUtils.getDrawable(this.context,
						"gamehall_popup_menu_activity_selector");
			}
			case 4: {
			}
		}
		return CommonUtils.getDrawable(this.context,
				"gamehall_popup_menu_jiasu_selector");
	}

	/**
	 * Turns the zero-based index into a one-based name, e.g. 0 gives gamehall_float_menu_item1.
	 */
	static String getItemName(int n) {
		return "gamehall_float_menu_item" + (n + 1);
	}

	/**
	 * Shows the floating view again without resetting its position, so a dragged view stays where
	 * it was.
	 */
	final void closeMenu() {
		this.finish();
		menuClosed = true;
		FloatView.showFloatView(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 32993 is the request code openDetails starts with, so only that screen returning with
		// result 0 closes the menu.
		if (requestCode == 32993 && resultCode == RESULT_CANCELED) {
			this.closeMenu();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// This key closes the menu and skips super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.closeMenu();
			return false;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	static void runMenuAction(FloatMenuActivity activity) {
		MemoryUtil.MemoryClear(activity);
	}

	static void openDetails(FloatMenuActivity activity, int pager, String menuId, String menuIndexId) {
		Intent intent = new Intent();
		intent.setClass(activity.context, PopupDetailsView.class);
		intent.putExtra("pager", pager);
		intent.putExtra("menuId", menuId);
		intent.putExtra("menuIndexId", menuIndexId);
		// This request code must stay equal to the one checked in onActivityResult.
		activity.startActivityForResult(intent, 32993);
	}

	static void reportMenuClick(FloatMenuActivity activity, String menuItemId, int menuItemIndex) {
		// LinkedHashMap keeps the report fields in insertion order.
		LinkedHashMap map = new LinkedHashMap();
		map.put("type", "menuClick");
		map.put("menuItemId", menuItemId);
		map.put("menuItemIndex", String.valueOf(menuItemIndex));
		map.put("currentTime", DateUtils.getCurrentTime());
		map.put("uid", Wyx.getInstance(activity.context).getLoginUID(activity.context));
		StatClickAgent.onEvent(activity.context, map);
	}

	/**
	 * 点菜单外的空白处关闭菜单
	 */
	static class FloatMenuClickListener implements View.OnClickListener {
		private final FloatMenuActivity activity;

		FloatMenuClickListener(FloatMenuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.closeMenu();
		}
	}

	/**
	 * 加速项清理内存，其它项打开详情页的对应页面。页面序号按去掉加速项后的顺序：
	 * 默认菜单为礼包卡、攻略、论坛、活动、我的
	 */
	static class MenuItemClickListener implements View.OnClickListener {
		private final FloatMenuActivity activity;
		private final int index;

		MenuItemClickListener(FloatMenuActivity activity, int index) {
			this.activity = activity;
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			String menuId;
			boolean speedUp;
			int page;
			if (activity.menuItems != null) {
				FloatMenuItemBean item = (FloatMenuItemBean) activity.menuItems.get(index);
				menuId = item.id;
				speedUp = String.valueOf(FloatMenuItemBean.TYPE_CLEANMEMORY).equals(item.type);
				page = FloatMenuItemUtils.getPageIndex(activity, item);
			} else {
				menuId = FloatMenuItemUtils.DEFAULT_MENU_IDS[index];
				speedUp = index == 4;
				page = index < 4 ? index : index - 1;
			}
			reportMenuClick(activity, menuId, index);
			if (speedUp) {
				runMenuAction(activity);
			} else {
				openDetails(activity, page, menuId, String.valueOf(index));
			}
		}
	}

	/**
	 * 后台下载服务器的菜单配置（下次打开菜单时由refresh启用），然后在界面线程应用当前配置
	 */
	static class MenuLoaderThread extends Thread {
		private final FloatMenuActivity activity;
		private final MenuLoadCallback callback;

		MenuLoaderThread(FloatMenuActivity activity, MenuLoadCallback callback) {
			this.activity = activity;
			this.callback = callback;
		}

		@Override
		public void run() {
			FloatMenuItemUtils.downloadConfig(activity.getApplicationContext());
			activity.runOnUiThread(callback);
		}
	}

	/**
	 * 有完整的服务器配置（6项）时，用它的标题和图标替换默认菜单
	 */
	static class MenuLoadCallback implements Runnable {
		private final FloatMenuActivity activity;

		MenuLoadCallback(FloatMenuActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			ArrayList<FloatMenuItemBean> items = FloatMenuItemUtils.getConfig(activity);
			if (items.size() != FloatMenuItemUtils.MAX_COUNT) {
				return;
			}
			activity.menuItems = items;
			for (int n = 0; n < items.size(); n++) {
				activity.getMenuItem(n).setItemText(items.get(n).title);
				activity.getMenuItem(n).setItemIconState(items.get(n), activity.getItemSelector(n));
			}
		}
	}
}
