package cn.galvevio.youxi.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.stats.StatsReporter;
import cn.galvevio.youxi.util.Log;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.DateUtils;

import java.util.LinkedHashMap;
import java.util.Random;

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
		int fullScreen = (((Activity) this.context).getWindow().getAttributes().flags & 1024) == 1024 ? 1
				: 0;
		FloatView view = this;
		if (fullScreen != 0) {
			view.statusBarHeight = 0;
		} else {
			view.statusBarHeight = FloatView.getStatusBarHeight(view.context);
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
		this.adText.setTextColor(-1);
		this.adText.setGravity(16);
		// Margin and padding of half the icon width each start the text one icon width from the
		// left, e.g. width 60 gives 30 + 30.
		this.adText.setPadding(floatWidth / 2, 0, 20, 0);
		RelativeLayout.LayoutParams adTextRelativeLayoutParams = new RelativeLayout.LayoutParams(
				-2, -2);
		adTextRelativeLayoutParams.setMargins(floatWidth / 2, 0, 0, 0);
		adTextRelativeLayoutParams.addRule(15);
		adTextRelativeLayoutParams.addRule(9);
		this.addView(this.adText, adTextRelativeLayoutParams);
		this.icon = new ImageView(this.context);
		this.icon.setImageResource(CommonUtils.getDrawable(
				this.context.getApplicationContext(), "gamehall_float_nor"));
		RelativeLayout.LayoutParams iconImageRelativeLayoutParams = new RelativeLayout.LayoutParams(
				floatWidth, floatHeight);
		iconImageRelativeLayoutParams.addRule(6);
		iconImageRelativeLayoutParams.addRule(5);
		this.addView(this.icon, iconImageRelativeLayoutParams);
		RelativeLayout.LayoutParams redDotTextViewLayoutParams = new RelativeLayout.LayoutParams(
				-2, -2);
		redDotTextViewLayoutParams.addRule(6, this.icon.getId());
		redDotTextViewLayoutParams.addRule(7, this.icon.getId());
		TextView redDot = (TextView) LayoutInflater.from(this.context)
				.inflate(CommonUtils.getLayout(this.context, "gamehall_reddot_layout"),
						null);
		// Registered under this class's name, a separate key from the menu's dot.
		FloatView.redDotViews.addRedDot(FloatView.class.getName(), redDot);
		this.addView(redDot, redDotTextViewLayoutParams);
		layoutParams.type = 2002;
		FloatView.layoutParams.format = 1;
		FloatView.layoutParams.flags = 40;
		FloatView.layoutParams.gravity = 51;
		// The same static params object is reused by every later position update and by
		// showFloatView.
		this.updateLayoutParams();
		FloatView.layoutParams.width = -2;
		FloatView.layoutParams.height = -2;


		// The monitor thread and the screen receiver are stopped only in releaseFloatView.
		this.monitorThread = new MonitorThread(this);
		this.monitorThread.start();
		FloatView floatView = this;
		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.SCREEN_OFF");
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		intentFilter.addAction("android.intent.action.USER_PRESENT");
		floatView.screenReceiver = new ScreenStateReceiver(floatView);
		floatView.context.registerReceiver(floatView.screenReceiver,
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
		this.rawY = motionEvent.getRawY() - (float) this.statusBarHeight;
		switch (motionEvent.getAction()) {
			case 1: {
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
			case 2: {
				this.updateViewPosition();
				break;
			}
			case 0: {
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
		Class class1 = null;
		Object object = null;
		int n = 0;
		try {
			class1 = Class.forName("com.android.internal.R$dimen");
			object = class1.newInstance();
			n = Integer.parseInt(class1.getField("status_bar_height").get(
					object).toString());
			return context.getResources().getDimensionPixelSize(n);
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
		StatsReporter.report(view.context, map);
	}
}
