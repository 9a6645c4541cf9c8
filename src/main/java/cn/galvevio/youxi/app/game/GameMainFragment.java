/*
 * Holds four game lists behind four radio-button tabs, with one FrameLayout container that shows
 * the list of the checked tab. onCreate prepares the views list and the "tabName" preferences.
 * onCreateView restores saved tab labels, builds the four GameListViews when a network is
 * available, and calls checkNetWork, which switches between the no-network page and the content.
 * Each GameListView posts its list name to mHandler, which relabels the matching tab and stores
 * the name under "tabname" plus the tab's code, so the next onCreateView can read it back.
 * onDestroy stops each list's CacheManager.
 */
package cn.galvevio.youxi.app.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseFragment;
import cn.galvevio.youxi.cache.CacheConfig;
import cn.galvevio.youxi.downloader.DownloadQueue;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.StringUtils;

import java.util.ArrayList;

public class GameMainFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener {
	GameListView view1; // 第一个listview
	GameListView view2; // 第二个listview
	GameListView view3; // 第三个listview
	GameListView view4; // 第四个listview
	ArrayList<GameListView> views; // 所有listview的集合
	
	/**
	 * These codes go out to the GameListViews and come back in mHandler. The codes 0–3 also form
	 * the "tabname" keys, which onCreateView reads by the radio group's child index, so child
	 * order has to match button1 to button4.
	 */
	private static final int randioTEXT1= 0;//修改view1对应的文本内容
	private static final int randioTEXT2 = 1;//修改view2对应的文本内容
	private static final int randioTEXT3 = 2;//修改view3对应的文本内容
	private static final int randioTEXT4 = 3;//修改view4对应的文本内容
	
	private SharedPreferences share;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "执行了" + TAG + "的onCreateView");
		View v = inflater.inflate(
				CommonUtils.getLayout(mContext, "gamehall_gamepage"),
				container, false);
		mNoNetworkView = (ViewGroup) v.findViewById(CommonUtils.getId(
				mContext, "gamehall_network_error_view"));
		mNoNetworkView.setVisibility(View.GONE);
		mWapperView = (ViewGroup) v.findViewById(CommonUtils.getId(mContext,
				"gamehall_mainview"));
		// When the view is made again, the old container first lets go of the list it shows.
		if (this.container != null) {
			this.container.removeAllViews();
		}
		this.container = (FrameLayout) v.findViewById(CommonUtils.getId(mContext,
				"gamehall_gamelist_container"));

		button1 = (RadioButton) v.findViewById(CommonUtils.getId(mContext,
				"gamehall_Button1"));
		button2 = (RadioButton) v.findViewById(CommonUtils.getId(mContext,
				"gamehall_Button2"));
		button3 = (RadioButton) v.findViewById(CommonUtils.getId(mContext,
				"gamehall_Button3"));
		button4 = (RadioButton) v.findViewById(CommonUtils.getId(mContext,
				"gamehall_Button4"));
	
		mRadioGroup = (RadioGroup) v.findViewById(CommonUtils.getId(mContext,
				"gamehall_radiogroup"));
		// Every radio group child is cast to RadioButton; a tab with a blank saved name keeps the
		// label from the layout.
		int count = mRadioGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			if (!StringUtils.isBlank(share.getString("tabname" + i, ""))) {
				((RadioButton) mRadioGroup.getChildAt(i)).setText(share
						.getString("tabname" + i, ""));
			}
		}
		mRadioGroup.setOnCheckedChangeListener(this);
		// Without a network, no lists are built here, and views stays as it was until the retry
		// button or a later checkNetWork fills it through showGameLists.
		if (NetWorkHelper.isNetAvailable(mContext)) {
			prepareGameMainActivity(this);
			this.container.addView(view1);
			views.clear();
			views.add(view1);
			views.add(view2);
			views.add(view3);
			views.add(view4);
		}
		button1.setChecked(true);
		// lasttimeisnonetpage starts true, so with a network this call also runs showGameLists.
		// Because the container already has a child, showGameLists only clears the flag.
		checkNetWork();
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so views and share exist when onCreateView reads
		// them; the activity must be a BaseActivity.
		mContext = (BaseActivity) this.getActivity();
		views = new ArrayList<GameListView>();
		share = mContext.getSharedPreferences(
				"tabName", Context.MODE_PRIVATE);
	}

	/**
	 * Builds only the lists that are still null, so repeated calls from checkNetWork and the retry
	 * button keep the lists and their loaded pages. All four lists call the same endpoint and
	 * differ in the "lid" and "detail" values from AppConfig.
	 */
	private void prepareGameMainActivity(Fragment fragment) {
		if (view1 == null) {
			config1 = new CacheConfig("http://apps.example/appsvc/appsvc.php");
			config1.addParams("lid", AppConfig.GameMainTab1_lib);
			config1.addParams("cmd", "listinbizv2");
			config1.addParams("detail",
					AppConfig.GameMainTab1_detail);
			config1.addParams("fcode", ChannelUtils.getChannelID(getActivity()));

			// 注意，解析的时候，解析到列表中的listname
			view1 = new GameListView(mContext, config1, mHandler, randioTEXT1, true);
		}

		if (view2 == null) {
			config2 = new CacheConfig("http://apps.example/appsvc/appsvc.php");
			config2.addParams("lid", AppConfig.GameMainTab2_lib);
			config2.addParams("cmd", "listinbizv2");
			config2.addParams("detail",
					AppConfig.GameMainTab2_detail);
			config2.addParams("fcode", ChannelUtils.getChannelID(getActivity()));

			// 注意，解析的时候，解析到列表中的listname
			view2 = new GameListView(mContext, config2, mHandler, randioTEXT2);
		}

		if (view3 == null) {
			config3 = new CacheConfig("http://apps.example/appsvc/appsvc.php");
			config3.addParams("lid", AppConfig.GameMainTab3_lib);
			config3.addParams("cmd", "listinbizv2");
			config3.addParams("detail",
					AppConfig.GameMainTab3_detail);
			config3.addParams("fcode", ChannelUtils.getChannelID(getActivity()));

			// 注意，解析的时候，解析到列表中的listname
			view3 = new GameListView(mContext, config3, mHandler, randioTEXT3);
		}

		if (view4 == null) {
			config4 = new CacheConfig("http://apps.example/appsvc/appsvc.php");
			config4.addParams("lid", AppConfig.GameMainTab4_lib);
			config4.addParams("cmd", "listinbizv2");
			config4.addParams("detail",
					AppConfig.GameMainTab4_detail);
			config4.addParams("fcode", ChannelUtils.getChannelID(getActivity()));

			// 注意，解析的时候，解析到列表中的listname
			view4 = new GameListView(mContext, config4, mHandler, randioTEXT4);
		}

	}

	public ArrayList<GameListView> getGameListView() {
		return views;
	}

	/**
	 * True while the no-network page was the last thing shown; it makes checkNetWork rebuild and
	 * show the lists once the network returns.
	 */
	private boolean lasttimeisnonetpage = true;

	@Override
	protected void checkNetWork() throws NullPointerException {
		Log.i(TAG, "执行了" + TAG + "的checkNetWork");
		if (!NetWorkHelper.isNetAvailable(mContext)) {// 网络不可用
			Log.i(TAG, TAG + "网络不可用");
			mWapperView.setVisibility(View.GONE);
			mNoNetworkView.setVisibility(View.VISIBLE);
			this.lasttimeisnonetpage = true;
			Button button = (Button) mNoNetworkView.findViewById(CommonUtils
					.getId(mContext, "button2"));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The retry checks the network again. On success it does what the network
					// branch below does; otherwise it only shows a toast.
					if (NetWorkHelper.isNetAvailable(mContext)) {
						Log.i(TAG, TAG + "网络可用，马上将要隐藏404页面");
						mWapperView.setVisibility(View.VISIBLE);
						mNoNetworkView.setVisibility(View.GONE);
						Log.i(TAG, TAG + "404页面已经被隐藏");
						prepareGameMainActivity(GameMainFragment.this);
						showGameLists();
					} else {
						Toast.makeText(mContext, CommonUtils.getString(mContext,
										"gamehall_network_null"),
								Toast.LENGTH_LONG).show();
					}
				}
			});

		} else {
			Log.i(TAG, TAG + "网络可用");
			if (lasttimeisnonetpage) {
				Log.i(TAG, TAG + "网络可用，马上将要隐藏404页面");
				mWapperView.setVisibility(View.VISIBLE);
				mNoNetworkView.setVisibility(View.GONE);
				Log.i(TAG, TAG + "404页面已经被隐藏");
				prepareGameMainActivity(GameMainFragment.this);
				showGameLists();
			}
		}
	}

	/**
	 * Fills the container only when it is empty, showing view1 and rebuilding views in the order
	 * 4, 3, 2, 1, which is the order getAdapters returns. Adapters are registered with
	 * DownloadQueue only when views had to be created here.
	 */
	private void showGameLists() {
		if (container.getChildCount() == 0) {
			container.removeAllViews();

			// 首先把对应的listviews加载进来
			boolean need = false;
			if (views == null) {
				views = new ArrayList<GameListView>();
				need = true;

			} else {
				views.clear();
			}
			views.add(view4);
			views.add(view3);
			views.add(view2);
			container.addView(view1);
			views.add(view1);

			if (need) {
				DownloadQueue.getInstance(GameMainFragment.this.getActivity())
						.addAdapters(getAdapters());
				DownloadQueue.notifyAdaptersToUpdate();
			}

		}
		// The flag is cleared even when the container was already filled, so later checkNetWork
		// calls with a network do nothing.
		lasttimeisnonetpage = false;

		// Checks the first tab again so the checked button matches view1, which showGameLists put
		// in the container.
		button1.setChecked(true);
	}

	@Override
	public void onDestroy() {
		// Each list that was built has its CacheManager destroyed before the fragment goes away.
		if (view1 != null) {
			view1.destroy();
		}
		if (view2 != null) {
			view2.destroy();
		}
		if (view3 != null) {
			view3.destroy();
		}
		if (view4 != null) {
			view4.destroy();
		}

		super.onDestroy();
	}

	private RadioGroup mRadioGroup;
	CacheConfig config1;
	CacheConfig config2;
	CacheConfig config3;
	CacheConfig config4;

	RadioButton button1;
	RadioButton button2;
	RadioButton button3;
	RadioButton button4;

	/**
	 * The swap happens only for a list that is in views and only when the container already shows
	 * something. An empty container stays empty until showGameLists fills it.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		View view = null;
		// Tab ids are resolved by name on each change. An id that matches none of them leaves view
		// null, and the loop skips null entries, so nothing is swapped.
		if (checkedId == CommonUtils.getId(mContext, "gamehall_Button1")) {
			view = view1;
		} else if (checkedId == CommonUtils.getId(mContext, "gamehall_Button2")) {
			view = view2;
		} else if (checkedId == CommonUtils.getId(mContext, "gamehall_Button3")) {
			view = view3;
		} else if (checkedId == CommonUtils.getId(mContext, "gamehall_Button4")) {
			view = view4;
		}
		for (int i = 0; i < views.size(); i++) {
			if ((views.get(i) != null) && (views.get(i) == view)) {
				// 容器中当前显示的不是选中的列表时才替换
				if (container.getChildCount() > 0) {
					if (container.getChildAt(0) != view) {
						container.removeAllViewsInLayout();
						container.addView(view);
					}
				}
			}
		}
	}

	private ViewGroup mWapperView;

	private ViewGroup mNoNetworkView;
	private FrameLayout container;

	@Override
	public ArrayList<Object> getAdapters() {
		ArrayList<Object> arrayList = new ArrayList<Object>();
		if (views != null) {
			for (int i = 0; i < views.size(); i++) {
				arrayList.add(views.get(i).getAdapter());
			}
			return arrayList;
		} else {
			return arrayList;
		}
	}

	/**
	 * 收到列表名后更新对应标签的文字并保存
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the list name sent by a GameListView. The name is saved under "tabname"
			// plus msg.what even when the code matches no tab, and commit writes it synchronously
			// on this thread.
			super.handleMessage(msg);
			RadioButton radio = null;
			switch (msg.what) {
			case randioTEXT1:
				radio = button1;
				break;
			case randioTEXT2:
				radio = button2;
				break;
			case randioTEXT3:
				radio = button3;
				break;
			case randioTEXT4:
				radio = button4;
				break;
			default:
				break;
			}
			if(radio!=null){
				radio.setText(msg.obj.toString());
			}
			// 把名字保存
			SharedPreferences.Editor editor = share.edit(); // 获得Editor接口
			editor.putString("tabname" + msg.what, msg.obj.toString()); // 存入一个String类型
			editor.commit(); // 提交
		}
	};
	
	
	/**
	 * Prefix for this fragment's log lines.
	 */
	static String TAG = "GameMainFragment";
	
}
