/*
 * Full-screen activity that shows the floating menu's detail pages in a ViewPager, with a row of
 * radio-button tabs that switch between them. initViews builds one page per configured menu item,
 * or a fixed default set when the config is empty, and styles the tab at the same index.
 * TabCheckedListener and PagerChangeListener keep tab and page in step: picking a tab turns the
 * pager, and swiping checks the tab. Both paths end in TabCheckedListener, which keeps
 * currentPage, menuId and menuIndexId and reports each jump through reportDetailClick.
 * handleIntent must run after initViews because it moves contentPager, and two quick back presses
 * that land on the same URL close the activity.
 */
package cn.galvevio.youxi.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.ui.ActivityFragment;
import cn.galvevio.youxi.ui.OtherFragment;
import cn.galvevio.youxi.ui.MenuType5Fragment;
import cn.galvevio.youxi.ui.MenuType6Fragment;
import cn.galvevio.youxi.ui.PageFragmentFactory;
import cn.galvevio.youxi.ui.BaseWebViewFragment;
import cn.galvevio.youxi.util.MD5Util;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.AppMetaUtil;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.DrawableUtil;
import cn.galvevio.youxi.util.FloatMenuItemBean;
import cn.galvevio.youxi.util.FloatMenuItemUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.cache.ApiCall;
import cn.galvevio.youxi.cache.ApiRequest;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.util.ResponseListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 类说明：浮动Menu详情页
 */
public class PopupDetailsView extends FragmentActivity{

	RadioGroup tabGroup;
	ViewPager contentPager;
	private MenuPagerAdapter pagerAdapter;
	public static ArrayList fragments = new ArrayList();
	/**
	 * Index of the tab and page last selected. TabCheckedListener compares against it to decide
	 * whether a change is a jump to report, and onConfigurationChanged returns to it.
	 */
	int currentPage = 0;
	/**
	 * Id and position of the menu item shown now, used as the "from" side of the next reported
	 * jump. Both stay empty until an intent extra or a tab change sets them.
	 */
	String menuId = "";
	String menuIndexId = "";
	/**
	 * An empty list switches initViews and TabCheckedListener to the default pages and default
	 * ids.
	 */
	ArrayList menuItems;//菜单列表
	ArrayList pageFragments;//PagerAdapter内容
	/**
	 * Counts back presses that stepped back in web history within the last second. Each press
	 * schedules its own reset, so a reset from an earlier press can clear a later count.
	 */
	int backPressCount=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏展示
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Runs before initViews, which reads BaseWebViewFragment.URLS to override page URLs.
		BaseWebViewFragment.clearURLS();
		setContentView(CommonUtils.getLayout(this, "gamehall_popup_content"));
		initViews();
		// Must come after initViews, because handleIntent moves contentPager, which initViews
		// looks up.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("bug", "fragment's onActivityResult");
		// Request 1 marks the returned message ids as read on the server. A null result Intent or
		// a missing "ids" extra makes this block throw, and the catch only prints the stack trace,
		// so nothing is sent.
		if (requestCode == 1) {
			try {
				Log.i("bug", "return from messagecenter");
				String msgIds;
				String multiIds;
				msgIds = data.getStringExtra("ids");
				multiIds = data.getStringExtra("ids1");
				// Sent when either id list is non-empty; MessageUpdateCallback then asks the
				// floating view to recheck unread messages.
				if (msgIds.length() > 0 || multiIds.length() > 0) {
					Log.i("bug", "aString.length() > 0");
					MessageUpdateCallback callback = new MessageUpdateCallback(this);
					ApiRequest request = new ApiRequest("https://api.gamehall.example/appsvc/sdksvc.php");
					request.prepare();
					request.addParam("sdk_ver", "gamesdk1");
					request.addParam("sdk_cmd", "update");
					request.addParam("multiid", multiIds);
					request.addParam("sdk_category", "message");
					request.addParam("msgid", msgIds);
					String imei = PhoneUtils.getIMEI(this);
					// Base64.DEFAULT output ends with a line break.
					String imeiBase64 = new String(Base64.encode(imei.getBytes(), Base64.DEFAULT));
					String appKey = AppMetaUtil.getMetaData(this, "WYX_APPKEY");
					request.addParam("uid", Wyx.getInstance(this).getLoginUID(this));
					request.addParam("token", Wyx.getInstance(this).getToken());
					// The same value from PhoneUtils.getIMEI goes out twice: MD5-hashed in
					// machineid and Base64-encoded in machineidbase64.
					request.addParam("machineid", MD5Util.encrypt(imei));
					request.addParam("machineidbase64", imeiBase64);
					request.addParam("appkey", appKey);
					request.addParam("channelid", ChannelUtils.getChannelID(this));
					// The ApiCall object is not kept; the request and callback are handed over in
					// its constructor.
					new ApiCall(this, request, callback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Request 2 returns needUpdate, and when it is true the floating view checks for new
		// messages. Any other request code only reaches the superclass.
		if(requestCode == 2 && data != null){
			boolean needUpdate = data.getBooleanExtra("needUpdate", false);
			if(needUpdate){
				FloatView floatView = FloatView.getFloatView(this);
				floatView.checkNewMessage();
			}
		}
		// Passed on last so the support FragmentActivity can still route results of requests
		// started by its fragments.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void handleIntent(Intent intent) {
		// Extras are read only when "pager" is present; otherwise the page and the menu ids stay
		// as they were.
		if (intent.hasExtra("pager")) {
			// setCurrentItem runs before currentPage is written. A change of page therefore goes
			// through PagerChangeListener and TabCheckedListener, which report a jump from the
			// previous menuId and set currentPage. The extras below then overwrite menuId and
			// menuIndexId.
			contentPager.setCurrentItem(intent.getIntExtra(
					"pager", 0));
			currentPage = intent.getIntExtra(
					"pager", 0);
			if (intent.hasExtra("menuId")) {
				menuId = intent.getStringExtra("menuId");
			} else {
				menuId = "";
			}
			if (intent.hasExtra("menuIndexId")) {
				menuIndexId = intent.getStringExtra("menuIndexId");
			} else {
				menuIndexId = "";
			}
		}
	}

	//根据纵横屏，重载布局
	private void initViews() {
		// Tabs are not created here. The layout must hold a RadioButton for every menu item,
		// because buttons are taken by index with getChildAt.
		tabGroup = (RadioGroup) findViewById(CommonUtils.getId(this, "gamehall_popup_radioGroup"));
		tabGroup.setOnCheckedChangeListener(tabCheckListener);
		
		// The adapter reads pageFragments on every call, so whatever the list holds when this
		// method ends is what the pager shows.
		pagerAdapter = new MenuPagerAdapter(this, getSupportFragmentManager());
		if (pageFragments == null) {
			pageFragments = new ArrayList();
		}
		pageFragments.clear();
		
		// An empty result selects the default page set in the else branch.
		menuItems = FloatMenuItemUtils.getFilterConfig(this);
		if(menuItems.size()>0){
			for(int i =0;i<menuItems.size();i++){
				FloatMenuItemBean norItem = (FloatMenuItemBean) menuItems.get(i);
				final RadioButton tabButton = (RadioButton) tabGroup.getChildAt(i);
				//横竖屏，改变菜单不同按钮大小
				int widthPixels = getWindowManager().getDefaultDisplay().getWidth();
				int heightPixels = getWindowManager().getDefaultDisplay().getHeight();
				int  sizeSmallSide = widthPixels>heightPixels?heightPixels:widthPixels;
				// Icons are a seventh of the shorter screen side, so they keep the same size in
				// both orientations. For example, on 720x1280, 720/7 gives 102 px.
				int width = sizeSmallSide/7;
				int height = sizeSmallSide/7;
				StateListDrawable sld = new StateListDrawable();
				//默认状态
				Drawable norImg = DrawableUtil.getScaledDrawable(norItem.logoNor, width, height);
				//按下状态
				Drawable sltImg = DrawableUtil.getScaledDrawable(norItem.logoSel, width, height);
				int[] focusd = { android.R.attr.state_focused };
				int[] checked = { android.R.attr.state_checked };
				// A StateListDrawable uses the first entry whose states all match. The empty state
				// set matches anything, so it must be added last as the fallback to the normal
				// image.
				sld.addState(
						new int[] { android.R.attr.state_pressed,
								android.R.attr.state_enabled }, sltImg);// ///////////按下
				sld.addState(focusd, sltImg);// ///////////获得焦点
				sld.addState(new int[] { android.R.attr.state_selected }, sltImg);
				sld.addState(checked, sltImg); // ///////////选中
				sld.addState(new int[] {}, norImg);
				
				tabButton.setCompoundDrawablesWithIntrinsicBounds(null, sld, null, null);
				// type must parse as an integer or this throws. Types other than 1, 2, 4, 5 and 6
				// add no page but their tab still gets its title.
				switch (Integer.valueOf(norItem.type)) {
				case 1:
					String url = "";
					url = AppMetaUtil.getUrl(getApplicationContext(),norItem.url);
					url += "&package_name=" + getPackageName();
					// A preset URL at the same index replaces the configured one; URLS needs
					// an entry for every menu item.
					if(!StringUtils.isBlank(BaseWebViewFragment.URLS[i])){
						url = BaseWebViewFragment.URLS[i];
					}
					// The index passed to the factory is the menu position, the same index used
					// for URLS.
					pageFragments.add(PageFragmentFactory.newInstance(url,i));
					break;
				case 2:
					pageFragments.add(new ActivityFragment());
					break;
				case 4:
					pageFragments.add(new OtherFragment());
					break;
				case 5:
					pageFragments.add(new MenuType5Fragment());
					break;
				case 6:
					pageFragments.add(new MenuType6Fragment());
					break;
				default:
					break;
				}
				((RadioButton)tabGroup.getChildAt(i)).setText(norItem.title);
			}
		}else{
			// Default order is two fixed pages, one web page per DEFAULT_DETAIL_URLS key, then
			// ActivityFragment and OtherFragment. Web page i therefore sits at pager position i +
			// 2, while its factory index and URLS slot stay i.
			pageFragments.add(new MenuType5Fragment());
			pageFragments.add(new MenuType6Fragment());
			for(int i = 0; i < FloatMenuItemUtils.DEFAULT_DETAIL_URLS.length; i++){
				String key = FloatMenuItemUtils.DEFAULT_DETAIL_URLS[i];
				String url = "";
				url = AppMetaUtil.getUrl(getApplicationContext(),key);
				url += "&package_name=" + getPackageName();
				if(!StringUtils.isBlank(BaseWebViewFragment.URLS[i])){
					url = BaseWebViewFragment.URLS[i];
				}
				pageFragments.add(PageFragmentFactory.newInstance(url,i));
			}
			pageFragments.add(new ActivityFragment());
			pageFragments.add(new OtherFragment());
		}
		
		// The pager gets its listener now but its adapter only after the tab is checked below.
		contentPager = (ViewPager) findViewById(CommonUtils.getId(this, "gamehall_popup_content_tab"));
		contentPager.setOnPageChangeListener(pageChangeListener);

		// The page shown so far (0 at first): checking another tab would move currentPage.
		((RadioButton) tabGroup.getChildAt(currentPage)).setChecked(true);
		contentPager.setAdapter(pagerAdapter);
	}

	/**
	 * 底部的tab选择监听器
	 */
	private RadioGroup.OnCheckedChangeListener tabCheckListener = new TabCheckedListener(this);
	
	/**
	 * 底部的tab页面下滑监听器
	 */
	private OnPageChangeListener pageChangeListener = new PagerChangeListener(this);

	/**
	 * One slot per pager position, holding the URL seen after the last back step on that page;
	 * positions past the sixth have no slot.
	 */
	private String[] lastUrls = { "", "", "", "", "", "" };// 最近访问的url历史记录
	// 返回键计数的清零任务共用一个定时器线程，页面销毁时结束
	private final Timer backPressTimer = new Timer();

	/**
	 * 响应实体物理返回键
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts on every back event that is not ACTION_UP, so each repeated DOWN event from a held
		// key counts as a press.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() != KeyEvent.ACTION_UP) {
			// Pages that are not web views, and web views with no history, only hide the menu
			// dialog and then fall through to the default back handling.
			if (pagerAdapter
					.getItem(contentPager.getCurrentItem()) instanceof BaseWebViewFragment) {
				if (pagerAdapter.getItem(contentPager.getCurrentItem()) != null
						&& ((BaseWebViewFragment) pagerAdapter
								.getItem(contentPager.getCurrentItem())).mWebView
								.canGoBack()) {
					((BaseWebViewFragment) pagerAdapter.getItem(contentPager
							.getCurrentItem())).mWebView.goBack();
					// Example: two presses within a second make the count 2. If the second press
					// lands on the URL recorded by the first, the dialog is hidden and the
					// activity finishes.
					backPressCount++;
					backPressTimer.schedule(new BackPressResetTask(this), 1000);
					if (lastUrls[contentPager.getCurrentItem()]
							.equals(((BaseWebViewFragment) pagerAdapter
									.getItem(contentPager.getCurrentItem())).mWebView
									.getUrl())
							&& backPressCount>1) {// 如果连续两次点击返回，返回url相同，就结束这个activity
						FloatView.hideMenuDialog();
						finish();
					}
					// Recorded after the check, so each comparison is against the previous press
					// on this page.
					lastUrls[contentPager.getCurrentItem()] = ((BaseWebViewFragment) pagerAdapter
							.getItem(contentPager.getCurrentItem())).mWebView.getUrl();
					// Consumes the event, so the default back handling, which would close the
					// activity, is skipped.
					return true;
				} else {
					FloatView.hideMenuDialog();
				}
			} else {
				FloatView.hideMenuDialog();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the timer thread and drops pending reset tasks, so none run after the activity is
		// destroyed.
		backPressTimer.cancel();
		this.setResult(RESULT_CANCELED);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloads the layout for the new orientation and rebuilds tabs and pages, then returns to
		// the saved page. The old pages leave the fragment manager, which would otherwise hand
		// them (by tag) to the new pager instead of the rebuilt ones.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (Object page : pageFragments) {
			transaction.remove((Fragment) page);
		}
		transaction.commit();
		// commit only queues the transaction. Executing it now makes the removals finish before
		// initViews gives the new pager an adapter.
		getSupportFragmentManager().executePendingTransactions();
		setContentView(CommonUtils.getLayout(this, "gamehall_popup_content"));
		initViews();
		// The pager from the reloaded layout starts at page 0, so the saved page is restored once
		// the adapter is set.
		contentPager.setCurrentItem(currentPage);
	}

	/**
	 * 统计菜单间的跳转点击
	 */
	void reportDetailClick(String fromMenuItemId, String fromMenuItemIndex,
			String targetMenuItemId, String targetMenuItemIndex) {
		// LinkedHashMap keeps the fields in insertion order for StatClickAgent.
		LinkedHashMap map = new LinkedHashMap();
		map.put("type", "detailClick");
		map.put("fromMenuItemId", fromMenuItemId);
		map.put("fromMenuItemIndex", fromMenuItemIndex);
		map.put("targetMenuItemId", targetMenuItemId);
		map.put("targetMenuItemIndex", targetMenuItemIndex);
		map.put("currentTime", DateUtils.getCurrentTime());
		map.put("uid", Wyx.getInstance(this).getLoginUID(this));
		StatClickAgent.onEvent(this, map);
	}

	void resetBackPressCount() {
		// Called from BackPressResetTask on the timer's thread, not the main thread.
		backPressCount = 0;
	}

	/**
	 * 页面即pageFragments中的Fragment
	 */
	static class MenuPagerAdapter extends FragmentPagerAdapter {
		private final PopupDetailsView activity;

		MenuPagerAdapter(PopupDetailsView activity, FragmentManager fm) {
			super(fm);
			this.activity = activity;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instance held in the list. FragmentPagerAdapter asks for it only when
			// the fragment manager has no fragment tagged for that position.
			return (Fragment) activity.pageFragments.get(position);
		}

		@Override
		public int getCount() {
			return activity.pageFragments.size();
		}
	}

	/**
	 * 选中tab时翻到同序号的页面，用户换页时统计跳转
	 */
	static class TabCheckedListener implements RadioGroup.OnCheckedChangeListener {
		private final PopupDetailsView activity;

		TabCheckedListener(PopupDetailsView activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A cleared selection, or an id that is not a child of the group, gives a negative
			// index and is ignored.
			int index = group.indexOfChild(group.findViewById(checkedId));
			if (index < 0) {
				return;
			}
			// Turns the pager even when the change came from a swipe; in that case it is a move to
			// the page already shown.
			activity.contentPager.setCurrentItem(index);
			if (index != activity.currentPage) {
				// With config items the target is that item's id; otherwise it is the default id
				// at the same index, so an id must exist for every tab index.
				String targetId = activity.menuItems.size() > 0
						? ((FloatMenuItemBean) activity.menuItems.get(index)).id
						: FloatMenuItemUtils.DEFAULT_DETAIL_IDS[index];
				// Example: on page 1 with menuId "a", checking tab 3 reports "a" to the id of item
				// 3 with index "3". Item 3 then becomes the source of the next jump.
				activity.reportDetailClick(activity.menuId, activity.menuIndexId, targetId, String.valueOf(index));
				activity.menuId = targetId;
				activity.menuIndexId = String.valueOf(index);
			}
			activity.currentPage = index;
		}
	}

	/**
	 * 滑动翻页时选中同序号的tab
	 */
	static class PagerChangeListener implements OnPageChangeListener {
		private final PopupDetailsView activity;

		PagerChangeListener(PopupDetailsView activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			((RadioButton) activity.tabGroup.getChildAt(position)).setChecked(true);
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	static class BackPressResetTask extends TimerTask {
		private final PopupDetailsView activity;

		BackPressResetTask(PopupDetailsView activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Runs on the Timer's thread one second after the press that scheduled it.
			activity.resetBackPressCount();
		}
	}

	/**
	 * 标记已读后重新查询未读数，更新红点
	 */
	static class MessageUpdateCallback implements ResponseListener {
		MessageUpdateCallback(PopupDetailsView activity) {
		}

		@Override
		public void onComplete(String response) {
			// messagePoller is a static field that may be unset; without it the response is
			// ignored.
			if (FloatView.messagePoller != null) {
				FloatView.messagePoller.checkNewMessage();
			}
		}

		@Override
		public void onFail(Exception e) {
			e.printStackTrace();
		}
	}
}
