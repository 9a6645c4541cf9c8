package cn.galvevio.youxi.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.ui.MineAdapter;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.HttpClientUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.ResponseListener;
import cn.galvevio.youxi.util.WyxUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Singleton overlay with an icon, an ad text and a red dot, added straight to the WindowManager.
 * Window params, the red-dot map and the poller are static and shared. getFloatView creates the
 * instance and releaseFloatView drops it.
 */
public class FloatView extends RelativeLayout {
	
	/**
	 * Context what created the view
	 */
	Context context;
	/**
	 * after a touch event touch down, set downRawX with the x axis value of this
	 * touch event
	 */
	private float downRawX = 0;
	/**
	 * after a touch event touch down, set downRawY with the y axis value of this
	 * touch event
	 */
	private float downRawY = 0;
	/**
	 * it's for FloatView move area should exclude StatusBar, if app Activity
	 * have FLAG_FULLSCREEN, it should be set to 0
	 */
	private int statusBarHeight = 0;
	
	private Resources resources = null;
	/**
	 * WindowManager of Android system used for enable FloatView draw on it
	 */
	public static WindowManager windowManager = null;
	/**
	 * layoutParams of FloatView
	 */
	public static WindowManager.LayoutParams layoutParams;
	/**
	 * tips, one of which is picked at random for the ad text
	 */
	private static final String[] adMessages = { "来看看新鲜出炉的攻略吧~",
			"礼包驾到，进来看看吧~", "游戏卡？试试加速功能吧^_^", "有问题？来找客服小妹吧~",
			"想获得福利？来看看活动吧~", "随时关注‘消息中心’呦~", "您领取的礼包可以在存卡箱查看哦~",
			"想下载更多游戏？来download.example", "想结识他（她）吗？来论坛逛逛吧~" };
	private float rawX;
	private float rawY;
	/**
	 * ImageView of the icon
	 */
	private ImageView icon;
	
	private float touchOffsetX;
	private float touchOffsetY;
	/**
	 * no use currently
	 */
	private final int modeNormal = 0;
	private final int modeClick = 1;
	private final int modeHidden = 2;
	public boolean slideInPending = true;
	/**
	 * ad textview
	 */
	TextView adText;
	MonitorThread monitorThread;
	/**
	 * red dot TextViews, keyed by the class name of their owner
	 */
	public static RedDotViewMap redDotViews;
	public static MessagePoller messagePoller;
	static FloatView instance;
	
	private View.OnClickListener clickListener;
	Handler visibilityHandler = new FloatViewHandler(this);
	private Animation.AnimationListener slideInListener = new SlideInListener(this);
	Animation.AnimationListener slideOutListener = new SlideOutListener(this);
	Handler updateHandler = new UpdateHandler(this);
	boolean forceHide = false;
	/**
	 * used for keep the global FloatView in sync with the phone screen state
	 */
	private ScreenStateReceiver screenReceiver;
	public boolean suppressed = false;
	public static FloatMenuDialog menuDialog;
	long createTime = System.currentTimeMillis();

	/**
	 * On first show it adds the view to the window; after that it only unhides it. slideInPending
	 * is cleared before the ad animation starts, so the slide-in plays at most once per instance.
	 */
	public static synchronized void showFloatView(boolean resetPosition) {
		Log.d("FloatView", "FloatView showFloatView executed");
		if (FloatView.instance != null) {
			Log.d("FloatView",
					"synchronized static showFloatView executed");
			FloatView floatView = FloatView.instance;
			Log.d("FloatView", "FloatView show() executed");
			if (floatView.getParent() != null) {
				floatView.setVisibility(View.VISIBLE);
				Log.d("FloatView",
						"FloatView show() setVisibility(View.VISIBLE) executed");
			} else {
				windowManager.addView(floatView, layoutParams);
				Log.d(
						"FloatView",
						"FloatView show() mWindowManager.addView(this, mWindowMgrParams) executed");
				floatView.setVisibility(View.VISIBLE);
			}
			if (FloatView.instance.slideInPending) {
				if (FloatView.instance.adText != null) {
					FloatView.instance.slideInPending = false;
					Animation animation = AnimationUtils.loadAnimation(
							FloatView.instance.context,
							CommonUtils.getAnim(FloatView.instance.context,
									"gamehall_floatview_ad_right_in"));
					animation
							.setAnimationListener(FloatView.instance.slideInListener);
					FloatView.instance.adText.startAnimation(animation);
				}

			}
			// Moves the view back to the position from the dimension resources, discarding any
			// drag.
			if (resetPosition) {
				FloatView.instance.updateLayoutParams();
				windowManager.updateViewLayout(FloatView.instance,
						layoutParams);
			}
		}
	}

	public static synchronized void hideFloatView() {
		if (FloatView.instance != null) {
			FloatView floatView = FloatView.instance;
			Log.d("FloatView", "in hideFloatView");
			floatView.setVisibility(View.GONE);
		}
	}

	/**
	 * Failures while unregistering or removing the view are only logged. instance is cleared
	 * regardless, so the next getFloatView builds a new one. The poller and the red-dot map are
	 * released even when no instance exists.
	 */
	public static synchronized void releaseFloatView() {
		if (FloatView.instance != null) {
			FloatView floatView = FloatView.instance;
			try {
				if (floatView.screenReceiver != null) {
					floatView.context.unregisterReceiver(floatView.screenReceiver);
				}
				if (floatView.monitorThread != null) {
					floatView.monitorThread.stopped = true;
				}
				windowManager.removeView(floatView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			FloatView.instance = null;
		}
		if (messagePoller != null) {
			messagePoller.stopped = true;
		}
		if (redDotViews != null) {
			redDotViews.clear();
			redDotViews = null;
		}
	}

	public void checkNewMessage() {
		messagePoller.checkNewMessage();
	}

	/**
	 * The red-dot map must exist before the constructor runs, because the constructor registers
	 * the icon's dot in it. The context must be an Activity, since the constructor casts it.
	 */
	public static synchronized FloatView getFloatView(Context context) {
		if (FloatView.instance == null) {
			if (redDotViews == null) {
				redDotViews = new RedDotViewMap();
			}
			// A new poller is created and started every time the instance is rebuilt.
			messagePoller = new MessagePoller(context, redDotViews);
			messagePoller.start();
			instance = new FloatView(context);
		}
		return instance;
	}

	private FloatView(Context context) {
		super(context);
		this.context = context;
		windowManager = (WindowManager) this.context.getApplicationContext()
				.getSystemService("window");
		layoutParams = new WindowManager.LayoutParams();
		this.setOnClickListener(new FloatViewClickListener(this));
		this.setClickable(true);
		int fullScreen = (((Activity) this.context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN ? 1
				: 0;
		if (fullScreen != 0) {
			this.statusBarHeight = 0;
		} else {
			this.statusBarHeight = FloatView.getStatusBarHeight(this.context);
		}

		this.resources = this.context.getApplicationContext().getResources();
		int floatHeight = this.resources.getDimensionPixelSize(CommonUtils
				.getDimen(this.context.getApplicationContext(),
						"gamehall_float_height"));
		int floatWidth = this.resources.getDimensionPixelSize(CommonUtils
				.getDimen(this.context.getApplicationContext(),
						"gamehall_float_width"));
		this.adText = new TextView(this.context);
		this.adText.setBackgroundResource(CommonUtils
				.getDrawable(this.context, "gamehall_ad_bg"));
		Random random = new Random();
		this.adText.setText(FloatView.adMessages[random
				.nextInt(FloatView.adMessages.length)]);
		this.adText.setTextColor(Color.WHITE);
		this.adText.setGravity(Gravity.CENTER_VERTICAL);
		// Margin and padding of half the icon width each start the text one icon width from the
		// left, e.g. width 60 gives 30 + 30.
		this.adText.setPadding(floatWidth / 2, 0, 20, 0);
		RelativeLayout.LayoutParams adTextRelativeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adTextRelativeLayoutParams.setMargins(floatWidth / 2, 0, 0, 0);
		adTextRelativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		adTextRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.addView(this.adText, adTextRelativeLayoutParams);
		this.icon = new ImageView(this.context);
		this.icon.setId(View.generateViewId());
		this.icon.setImageResource(CommonUtils.getDrawable(
				this.context.getApplicationContext(), "gamehall_float_nor"));
		RelativeLayout.LayoutParams iconImageRelativeLayoutParams = new RelativeLayout.LayoutParams(
				floatWidth, floatHeight);
		iconImageRelativeLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
		iconImageRelativeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
		this.addView(this.icon, iconImageRelativeLayoutParams);
		// The icon's word; a TextView takes no touches, so taps and drags reach this view.
		TextView iconText = new TextView(this.context);
		iconText.setText("菜单");
		iconText.setTextColor(Color.WHITE);
		iconText.setGravity(Gravity.CENTER);
		this.addView(iconText, new RelativeLayout.LayoutParams(floatWidth, floatHeight));
		RelativeLayout.LayoutParams redDotTextViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		redDotTextViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP, this.icon.getId());
		redDotTextViewLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, this.icon.getId());
		TextView redDot = (TextView) LayoutInflater.from(this.context)
				.inflate(CommonUtils.getLayout(this.context, "gamehall_reddot_layout"),
						null);
		// Registered under this class's name, a separate key from the menu's dot.
		FloatView.redDotViews.addRedDot(FloatView.class.getName(), redDot);
		this.addView(redDot, redDotTextViewLayoutParams);
		layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		FloatView.layoutParams.format = PixelFormat.RGBA_8888;
		FloatView.layoutParams.flags = 40;
		FloatView.layoutParams.gravity = 51;
		// The same static params object is reused by every later position update and by
		// showFloatView.
		this.updateLayoutParams();
		FloatView.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		FloatView.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


		// The monitor thread and the screen receiver are stopped only in releaseFloatView.
		this.monitorThread = new MonitorThread(this);
		this.monitorThread.start();
		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.SCREEN_OFF");
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		intentFilter.addAction("android.intent.action.USER_PRESENT");
		this.screenReceiver = new ScreenStateReceiver(this);
		this.context.registerReceiver(this.screenReceiver,
				intentFilter);
	}

	private void updateLayoutParams() {
		FloatView.layoutParams.x = this.resources.getDimensionPixelSize(CommonUtils
				.getDimen(this.context.getApplicationContext(), "gamehall_float_x"));
		FloatView.layoutParams.y = this.resources.getDimensionPixelSize(CommonUtils
				.getDimen(this.context.getApplicationContext(), "gamehall_float_y"));
	}

	public static synchronized void hideMenuDialog() {
		if (FloatView.menuDialog != null && FloatView.menuDialog.isShowing()) {
			FloatView.menuDialog.dismiss();
		}
	}

	public boolean onTouchEvent(MotionEvent motionEvent) {
		this.rawX = motionEvent.getRawX();
		// Shifted by the status-bar height so the finger position lines up with window y.
		this.rawY = motionEvent.getRawY() - this.statusBarHeight;
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_UP: {
				this.icon
						.setImageResource(CommonUtils.getDrawable(
								this.context.getApplicationContext(),
								"gamehall_float_nor"));
				this.updateViewPosition();
				this.touchOffsetX = 0.0f;
				this.touchOffsetY = 0.0f;
				// a release within 5px of the press point counts as a click
				if ((Math.abs(motionEvent.getRawX() - this.downRawX) <= 5.0f
						&& Math.abs(motionEvent.getRawY() - this.downRawY) <= 5.0f)
						&& this.clickListener != null) {
					this.clickListener.onClick(this);
					break;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				this.updateViewPosition();
				break;
			}
			case MotionEvent.ACTION_DOWN: {
				this.icon
						.setImageResource(CommonUtils.getDrawable(
								this.context.getApplicationContext(),
								"gamehall_float_sel"));
				// The grab offset keeps the touched point under the finger: grabbing at (10, 12)
				// with raw (200, 300) places the view at (190, 288).
				this.touchOffsetX = motionEvent.getX();
				this.touchOffsetY = motionEvent.getY();
				this.downRawX = motionEvent.getRawX();
				this.downRawY = motionEvent.getRawY();
			}
		}
		// Always true, so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * Looks the platform dimension up by reflection. Any failure falls back to 25 pixels.
	 */
	private static int getStatusBarHeight(Context context) {
		Class dimenClass = null;
		Object object = null;
		int resourceId = 0;
		try {
			dimenClass = Class.forName("com.android.internal.R$dimen");
			object = dimenClass.newInstance();
			resourceId = Integer.parseInt(dimenClass.getField("status_bar_height").get(
					object).toString());
			return context.getResources().getDimensionPixelSize(resourceId);
		} catch (Exception e) {
			e.printStackTrace();
			return 25;
		}
	}

	private void updateViewPosition() {
		FloatView.layoutParams.x = (int) (this.rawX - this.touchOffsetX);
		FloatView.layoutParams.y = (int) (this.rawY - this.touchOffsetY);
		// Any exception from updateViewLayout is swallowed.
		try {
			windowManager.updateViewLayout(this, FloatView.layoutParams);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Stores the listener instead of handing it to View, so clicks fire only from the
	 * small-movement check in onTouchEvent.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.clickListener = onClickListener;
	}

	/**
	 * Posts a visibility message for the given mode; modes other than 0 and 1
	 * set forceHide.
	 */
	static void updateVisibility(FloatView view, int mode) {
		synchronized (FloatView.class) {
			// Once forceHide is set, mode 1 can no longer show the view, and this class never
			// resets it.
			if (mode == 1 && !view.forceHide) {
				// A show message is sent only when the view is gone and not suppressed.
				if (view.getVisibility() == View.GONE && !view.suppressed) {
					view.visibilityHandler.sendEmptyMessage(1);
				}
			} else if (mode == 0) {
				view.visibilityHandler.sendEmptyMessage(0);
			} else {
				view.forceHide = true;
				view.visibilityHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Compares the top running task with the owning Activity's task, so the context must be an
	 * Activity.
	 */
	static boolean isOwnTaskOnTop(FloatView view) {
		if (((ActivityManager) view.context.getSystemService("activity"))
				.getRunningTasks(1).get(0).id == ((Activity) view.context).getTaskId()) {
			return true;
		}
		return false;
	}

	static void reportFloatClick(FloatView view) {
		LinkedHashMap map = new LinkedHashMap();
		map.put("type", "floatClick");
		map.put("currentTime", DateUtils.getCurrentTime());
		map.put("uid", Wyx.getInstance(view.context).getLoginUID(view.context));
		StatClickAgent.onEvent(view.context, map);
	}

	/**
	 * 点击浮标：统计，隐藏浮标，打开浮动菜单（菜单已打开时不再打开）
	 */
	static class FloatViewClickListener implements View.OnClickListener {
		private final FloatView view;

		FloatViewClickListener(FloatView view) {
			this.view = view;
		}

		@Override
		public void onClick(View v) {
			if (!FloatMenuActivity.menuClosed) {
				return;
			}
			reportFloatClick(view);
			hideFloatView();
			view.context.startActivity(new Intent(view.context, FloatMenuActivity.class));
		}
	}

	/**
	 * 1显示浮标，0隐藏
	 */
	static class FloatViewHandler extends Handler {
		private final FloatView view;

		FloatViewHandler(FloatView view) {
			super(Looper.getMainLooper());
			this.view = view;
		}

		@Override
		public void handleMessage(Message msg) {
			view.setVisibility(msg.what == 1 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 提示文字滑入后停留3秒再滑出
	 */
	static class SlideInListener implements Animation.AnimationListener {
		private final FloatView view;

		SlideInListener(FloatView view) {
			this.view = view;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			view.updateHandler.sendEmptyMessageDelayed(0, 3000);
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * 滑出结束后隐藏提示文字
	 */
	static class SlideOutListener implements Animation.AnimationListener {
		private final FloatView view;

		SlideOutListener(FloatView view) {
			this.view = view;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			view.adText.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * 让提示文字向左滑回浮标后面
	 */
	static class UpdateHandler extends Handler {
		private final FloatView view;

		UpdateHandler(FloatView view) {
			super(Looper.getMainLooper());
			this.view = view;
		}

		@Override
		public void handleMessage(Message msg) {
			Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, -1f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
			animation.setDuration(500);
			animation.setAnimationListener(view.slideOutListener);
			view.adText.startAnimation(animation);
		}
	}

	/**
	 * 灭屏时隐藏浮标并不再显示，解锁后由MonitorThread重新显示
	 */
	static class ScreenStateReceiver extends BroadcastReceiver {
		private final FloatView view;

		ScreenStateReceiver(FloatView view) {
			this.view = view;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				view.suppressed = true;
				view.visibilityHandler.sendEmptyMessage(0);
			} else {
				view.suppressed = false;
			}
		}
	}

	/**
	 * 每秒检查一次：本应用的任务在最前且菜单已关闭时显示浮标，否则隐藏
	 */
	static class MonitorThread extends Thread {
		private final FloatView view;
		volatile boolean stopped = false;

		MonitorThread(FloatView view) {
			super("FloatViewMonitor");
			setDaemon(true);
			this.view = view;
		}

		@Override
		public void run() {
			while (!stopped) {
				try {
					updateVisibility(view, isOwnTaskOnTop(view) && FloatMenuActivity.menuClosed ? 1 : 0);
				} catch (RuntimeException e) {
					// 取不到任务信息时浮标保持原样
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * 红点：按所属界面的类名登记的TextView，登记时即按当前未读数显示或隐藏
	 */
	public static class RedDotViewMap extends HashMap<String, TextView> {
		public void addRedDot(String key, TextView redDot) {
			put(key, redDot);
		}

		@Override
		public TextView put(String key, TextView redDot) {
			if (messagePoller != null) {
				messagePoller.showRedDot(key, redDot);
			}
			return super.put(key, redDot);
		}
	}

	/**
	 * 定时（及checkNewMessage时）向服务器查询未读消息数和未读的客服回复数，设置红点：
	 * 消息中心的红点看消息，客服反馈的看回复，浮标和菜单“我的”看两者之和
	 */
	public static class MessagePoller extends Thread implements ResponseListener {
		private static final String URL = "http://api.gamehall.example/appsvc/sdksvc.php";
		private final Context context;
		private final RedDotViewMap redDots;
		private final Handler handler = new Handler(Looper.getMainLooper());
		volatile boolean stopped = false;
		private boolean checkNow = false;
		volatile int messages = 0;
		volatile int replies = 0;

		MessagePoller(Context context, RedDotViewMap redDots) {
			super("MessagePoller");
			setDaemon(true);
			this.context = context.getApplicationContext();
			this.redDots = redDots;
		}

		@Override
		public void run() {
			while (!stopped) {
				Bundle params = WyxUtil.getBaseParam(context);
				params.putString("sdk_ver", "gamesdk1");
				params.putString("sdk_category", "message");
				params.putString("sdk_cmd", "unread");
				HttpClientUtils.request(context, URL, params, this);
				synchronized (this) {
					try {
						if (!checkNow) {
							wait(60 * 1000);
						}
					} catch (InterruptedException e) {
						return;
					}
					checkNow = false;
				}
			}
		}

		public synchronized void checkNewMessage() {
			checkNow = true;
			notifyAll();
		}

		@Override
		public void onComplete(String response) {
			JSONObject json = JSONUtils.parse2JSONObject(response);
			if (json == null) {
				return;
			}
			messages = JSONUtils.getInt(json, "message");
			replies = JSONUtils.getInt(json, "feedback");
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (Map.Entry<String, TextView> entry : redDots.entrySet()) {
						showRedDot(entry.getKey(), entry.getValue());
					}
				}
			});
		}

		@Override
		public void onFail(Exception e) {
			Log.w("FloatView", "unread count: " + e);
		}

		void showRedDot(String key, TextView redDot) {
			int count = key.endsWith(MineAdapter.MESSAGECENTERINDICATOR) ? messages
					: key.endsWith(MineAdapter.CUSTOMERSERVICEINDICATOR) ? replies : messages + replies;
			redDot.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * 旧版对话框式菜单，现由FloatMenuActivity代替
	 */
	public static class FloatMenuDialog extends Dialog {
		public FloatMenuDialog(Context context) {
			super(context);
		}
	}
}
