/*
 * Builds a settings screen from grouped rows and routes each row tap to an update check, game
 * management, web pages, feedback, info dialogs or account switching. onCreate fills a list of
 * groups, each a table of {drawable id, string id} pairs. It inflates one row per pair, picks the
 * row's background by its place in the group and tags the row with its group and row index.
 * onClick dispatches on that tag. A version check runs on a worker thread and reports back through
 * mHandler, which shows a no-update toast, a hall install prompt or an update dialog.
 */
package cn.galvevio.youxi.app.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.app.AppConfig;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.BaseApplication;
import cn.galvevio.youxi.app.UniversalWebviewActivity;
import cn.galvevio.youxi.app.manager.ManagerFrameActivity;
import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.http.Response;
import cn.galvevio.youxi.pay.sdk.GameHall;
import cn.galvevio.youxi.pay.sdk.WyxAuthListener;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.task.GenericTask;
import cn.galvevio.youxi.task.TaskParams;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.ui.CommonDialog;
import cn.galvevio.youxi.ui.FeedbackDialog;
import cn.galvevio.youxi.ui.UpdateDialog;
import cn.galvevio.youxi.util.ChannelUtils;
import cn.galvevio.youxi.util.ClientConfigUtils;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.Downloader;
import cn.galvevio.youxi.util.InstalledUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.SDCardUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.VerUpdateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "SettingActivity";
	/**
	 * mInstance is the activity, used where a window token is needed for dialogs; mContext is the
	 * application context, used for toasts, config and preferences.
	 */
	private Activity mInstance = null;
	private LayoutInflater mInflater;
	private Context mContext = null;
	/**
	 * Holds only the most recently inflated row; each row keeps its own listener and tag, so
	 * nothing reads earlier rows back through this field.
	 */
	private RelativeLayout gamehall_setting_item;
	private LinearLayout container;
	private ProgressDialog mProgressDialog;

	/**
	 * Serves both as the list capacity and to find the last group (index groupCnt - 1 = 3), so it
	 * must match the number of groups added below.
	 */
	private int groupCnt = 4;
	/**
	 * Decides whether group 0 has one row or two, and so what tag "00" opens in onClick.
	 */
	boolean isSDKMode = false;
	private UpdateDialog dialog;// 更新提示dialog
	/**
	 * Rebuilt for each update message; its methods read the dialog field when called, after the
	 * dialog has been assigned.
	 */
	private UpdateDialog.CallBack callBack;

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CommonUtils.getLayout(this, "gamehall_setting"));
		mInstance = this;
		mContext = getApplicationContext();

		// Shared spinner shown while feedback is sent; dismissed by the reply listeners, by the
		// feedback dialog's cancel and in onDestroy.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("loading..");
		mProgressDialog.setCancelable(true);

		// 头
		FrameLayout frameLayout = (FrameLayout) this.findViewById(CommonUtils
				.getId(this, "gamehall_setting_headerview"));
		TextView textView = (TextView) this.findViewById(CommonUtils.getId(
				this, "gamehall_pagename"));
		textView.setText("设置");
		ImageButton leftButton = (ImageButton) frameLayout
				.findViewById(CommonUtils.getId(this, "gamehall_leftBtn"));
		leftButton.setOnClickListener(this);
		leftButton.setBackgroundResource(CommonUtils.getDrawable(this,
				"gamehall_title_back_btn"));
		leftButton.setVisibility(View.VISIBLE);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each element is one group; each inner pair is {background drawable id, string resource
		// id} for one row.
		ArrayList<int[][]> arrayList = new ArrayList<int[][]>(groupCnt);
		// 初始化SDK和非SDK模式下背景的不同，和跳转条目的不同

		isSDKMode = CommonUtils.isSDKMode(mContext);
		// 在SDK模式下，第一组只有一条
		if (isSDKMode) {
			// In SDK mode the first group has just the download row, so its tag becomes "00".
			int[][] group1 = {
					{
							CommonUtils.getDrawable(this,
									"gamehall_icon_download"),
							CommonUtils.getStringID(this,
									"gamehall_icon_download") }, };
			arrayList.add(group1);

		}

		else {
			// Outside SDK mode the update row comes first ("00") and the download row second
			// ("01").
			int[][] group1 = {
					{ CommonUtils.getDrawable(this, "gamehall_icon_update"),
							CommonUtils.getStringID(this,
									"gamehall_icon_update") },
					{
							CommonUtils.getDrawable(this,
									"gamehall_icon_download"),
							CommonUtils.getStringID(this,
									"gamehall_icon_download") }, };
			arrayList.add(group1);
		}

		int[][] group2 = {
				{ CommonUtils.getDrawable(this, "gamehall_icon_weibo"),
						CommonUtils.getStringID(this,
								"gamehall_icon_weibo") },
				{ CommonUtils.getDrawable(this, "gamehall_icon_web"),
						CommonUtils.getStringID(this, "gamehall_icon_web") }, };
		int[][] group3 = {
				{ CommonUtils.getDrawable(this, "gamehall_icon_opinion"),
						CommonUtils.getStringID(this,
								"gamehall_icon_opinion") },
				{
						CommonUtils.getDrawable(this,
								"gamehall_icon_cooperation"),
						CommonUtils.getStringID(this,
								"gamehall_icon_cooperation") },
				{ CommonUtils.getDrawable(this, "gamehall_icon_about"),
						CommonUtils.getStringID(this, "gamehall_icon_about") }, };
		// The single account row becomes the last group, tag "30", and takes the account
		// background below.
		int[][] group4 = { {
				CommonUtils.getDrawable(this, "gamehall_icon_account"),
				CommonUtils.getStringID(this, "gamehall_icon_account") } };

		arrayList.add(group2);
		arrayList.add(group3);
		arrayList.add(group4);
		container = (LinearLayout) findViewById(CommonUtils.getId(this,
				"gamehall_settingcontainer"));

		// i is the group index and j the row index within it; both are encoded in the row's tag.
		for (int i = 0; i < arrayList.size(); i++) {
			int[][] temp = arrayList.get(i);

			for (int j = 0; j < temp.length; j++) {
				// Inflated with no parent, then added; the container supplies default LinearLayout
				// params, which makes the cast to LinearLayout.LayoutParams below valid.
				gamehall_setting_item = (RelativeLayout) mInflater.inflate(
						CommonUtils.getLayout(this, "gamehall_setting_item"),
						null);
				container.addView(gamehall_setting_item);
				ImageView gamehall_settingimage = (ImageView) gamehall_setting_item
						.findViewById(CommonUtils.getId(this,
								"gamehall_settingimage"));
				TextView gamehall_settingtext = (TextView) gamehall_setting_item
						.findViewById(CommonUtils.getId(this,
								"gamehall_settingtext"));
				gamehall_settingimage.setBackgroundResource(temp[j][0]);
				gamehall_settingtext.setText(getString(temp[j][1]));
				// These params belong to the container, so changing the margins here, before the
				// first layout pass, takes effect without another request.
				LinearLayout.LayoutParams settingItemParams = (LinearLayout.LayoutParams) gamehall_setting_item
						.getLayoutParams();

				// 每组的第一条
				if (j == 0) {
					// Only the first row of each group gets the top margin, which visually
					// separates the groups.
					settingItemParams.topMargin = 20;
					// The first-row test comes before the last-row test, so a one-row group (the
					// account group, or group 0 in SDK mode) takes the combined header-and-footer
					// account background instead of the footer one.
					if (i == groupCnt - 1) {
						gamehall_setting_item
								.setBackgroundResource(CommonUtils
										.getDrawable(this,
												"gamehall_accountbg_selector"));
					}

					// sdk模式下，第一组背景不同于非sdk；背景为header and footer

					else if (i == 0) {

						// 如果为sdk模式，设置头与脚。背景同account
						if (isSDKMode) {
							// In SDK mode group 0 has a single row, so it uses the same background
							// as the account row.
							gamehall_setting_item
									.setBackgroundResource(CommonUtils
											.getDrawable(this,
													"gamehall_accountbg_selector"));

						}
						// 如果为非sdk模式，设置头背景。背景同item1
						else {
							gamehall_setting_item
									.setBackgroundResource(CommonUtils
											.getDrawable(this,
													"gamehall_settingbg1_selector"));

						}

					} else {
						// 设置头背景。背景同item1
						gamehall_setting_item
								.setBackgroundResource(CommonUtils.getDrawable(
										this, "gamehall_settingbg1_selector"));
					}

				}
				// 设置脚背景。背景同item2
				else if (j == temp.length - 1) {
					// Example: group 2 has three rows, which get bg1 (j=0), bg3 (j=1) and bg2
					// (j=2, the last).
					gamehall_setting_item.setBackgroundResource(CommonUtils
							.getDrawable(this, "gamehall_settingbg2_selector"));

				} else {
					// Middle rows of groups with three or more rows.
					gamehall_setting_item.setBackgroundResource(CommonUtils
							.getDrawable(this, "gamehall_settingbg3_selector"));
				}
				// String concatenation gives the tag, for example i=2, j=1 gives "21". onClick
				// matches against these strings.
				gamehall_setting_item.setTag(i + "" + j);
				gamehall_setting_item.setOnClickListener(this);
				// Left and right margins apply to every row, unlike the top margin.
				settingItemParams.leftMargin = 10;
				settingItemParams.rightMargin = 10;

			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so a login done elsewhere is reflected here.
		initLoginView();
	}

	/**
	 * 检查更新
	 */

	public void getNewVersions(Activity instance) {
		// The toast appears right away, while the check runs off the UI thread; the result comes
		// back as a message to mHandler.
		showToast(instance,
				getString(CommonUtils.getStringID(this,
						"gamehall_version_loading")));
		Runnable runnable = new VersionCheckThread(instance, mHandler);
		Thread thread = new Thread(runnable);
		thread.start();

	}

	/**
	 * Created on the UI thread in the field initializer, so messages from the worker thread are
	 * handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// What 0 means no newer version; any other value carries its details in the message
			// bundle.
			case 0:

				showToast(
						SettingActivity.this,
						getString(CommonUtils.getStringID(SettingActivity.this,
								"gamehall_version_nolaster")));
				break;

			default:
				Bundle bundle = msg.getData();
				// With isConfig set, the message only prompts installing the hall, not updating
				// this app; a missing key counts as false.
				boolean isConfig = bundle.getBoolean("isConfig", false);
				if (isConfig) {
					final GameHall mGameHall = GameHall.getInstance(mInstance);
					HashMap<String, String> configMap = ClientConfigUtils
							.getConfig(mContext);
					String type = configMap.get("type");
					// The install prompt needs config type "1", a mounted SD card and the hall not
					// yet installed; otherwise nothing is shown.
					if ("1".equals(type)) {

						if (!SDCardUtils.isMounted()) {
							Log.i("GameHall", "sdcard is not mounted.");
						} else {

							if (!InstalledUtils.isHallInstalled(mInstance)) {
								CommonDialog dialog = new CommonDialog(
										mInstance,
										CommonUtils.getLayout(mInstance,
												"gamehall_install_dialog"),
										new CommonDialog.CallBack() {
											@Override
											public void onCancel() {
											}

											@Override
											public void onComplete(String input) {
												// Installation starts only when the user confirms;
												// cancel does nothing.
												mGameHall.install();
											}
										});
								dialog.show();

							}

						}

					}

				} else {

					// The URL, version name and forced flag are read from the bundle sent by the
					// version check.
					final String downloadurl = bundle.getString("downloadurl");
					final String versionName = bundle.getString("versionName");

					// 是否强制升级
					final boolean isforced = bundle.getBoolean("isforced");

					final String appName = CommonUtils.getString(mContext,
							"gamehall_app_name");
					String updateMsg = null;
					// Passes download progress from VerUpdateUtils to the dialog; arg1 and arg2 go
					// through unchanged to updateStatus.
					final Handler handler = new Handler() {
						public void handleMessage(android.os.Message msg) {

							super.handleMessage(msg);
							dialog.updateStatus(msg.arg1, msg.arg2);

						}

					};
					// Both branches start the download and open the file the same way; only the
					// message and cancel differ.
					if (isforced) {
						updateMsg = CommonUtils.getString(mContext,
								"gamehall_version_message_isforce", versionName);

						callBack = new UpdateDialog.CallBack() {

							@Override
							public void onComplete(String input) {
								VerUpdateUtils.startDownload(
										SettingActivity.this, appName,
										downloadurl, handler);
								dialog.visibleProgressBar();
							}

							@Override
							public void onCancel() {

								dialog.dismiss();
								// On a forced update, declining closes the dialog and exits the
								// whole application through BaseApplication.
								BaseApplication.getInstance().exit(
										SettingActivity.this, null);

							}

							@Override
							public void onOpenApk() {
								// Opens the file at Downloader.TEMP_FILE, where the download is
								// expected to land.
								VerUpdateUtils.openFile(mInstance, new File(
										Downloader.TEMP_FILE));

							}
						};
					} else {
						updateMsg = CommonUtils.getString(mContext,
								"gamehall_version_message", versionName);

						callBack = new UpdateDialog.CallBack() {

							@Override
							public void onComplete(String input) {
								VerUpdateUtils.startDownload(
										SettingActivity.this, appName,
										downloadurl, handler);
								dialog.visibleProgressBar();
							}

							@Override
							public void onCancel() {
								dialog.dismiss();
							}

							@Override
							public void onOpenApk() {
								VerUpdateUtils.openFile(mInstance, new File(
										Downloader.TEMP_FILE));
							}
						};
					}

					// "更新" and "取消" are the confirm and cancel labels; the dialog is stored in the
					// field so the callbacks and progress handler can reach it.
					dialog = new UpdateDialog(
							SettingActivity.this,
							CommonUtils.getLayout(SettingActivity.this,
									"gamehall_update_dialog"), updateMsg,
							"更新", "取消", callBack, downloadurl);

					// Returning true consumes every key, including Back, so the dialog closes only
					// through its buttons.
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							return true;
						}
					});
					dialog.show();

					break;
				}

			}

		}

	};

	/**
	 * Posts a version-check request and turns the reply into a TaskResult for the GenericTask
	 * machinery.
	 */
	public class UpdateVersionTask extends GenericTask {
		Context context;

		public UpdateVersionTask(Context context) {
			this.context = context;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// The package name and device IMEI are sent as "di" and "d" with the channel and check
			// command.
			PackageInfo packageInfo = PhoneUtils
					.getPackageInfo(getApplicationContext());
			HttpClient httpClient = new HttpClient();
			TaskResult task = null;
			try {
				ArrayList<BasicNameValuePair> params1 = new ArrayList<BasicNameValuePair>();
				params1.add(new BasicNameValuePair("channel", ChannelUtils
						.getChannelID(getApplicationContext())));
				params1.add(new BasicNameValuePair("cmd", AppConfig.CMD_CHECK_VER));
				params1.add(new BasicNameValuePair("di", packageInfo.packageName));
				params1.add(new BasicNameValuePair("d", PhoneUtils
						.getIMEI(getApplicationContext())));

				Response response = httpClient.post("http://api.example/appsvc/appsvc.php",
						params1);
				task = response.asTaskResult();

			} catch (HttpException e) {
				e.printStackTrace();
				// An HttpException is mapped to a FAILED result instead of propagating, so callers
				// always get a non-null result.
				task = new TaskResult();
				task.resultCode = TaskResult.FAILED;
			}
			return task;
		}

	}

	public void onClick(View v) {
		// The back button is checked first because it has no tag, and v.getTag() below would be
		// null for it.
		if (v.getId() == CommonUtils.getId(this, "gamehall_leftBtn")) { // 返回
			finish();
			return;
		}

		// The tags come from onCreate and are "group index" + "row index".
		String tag = v.getTag().toString();
		// 检查更新或者游戏升级
		if (tag.equals("00")) {
			// In SDK mode row "00" is the download row, so it opens game management instead of
			// checking for updates.
			if (isSDKMode) {
				Log.i(TAG, "点击了游戏升级");
				Intent intent = new Intent();
				intent.setClass(this, ManagerFrameActivity.class);
				startActivity(intent);

			}
			// 非SDK模式：检更新
			else {
				Log.i(TAG, "点击了检查更新");

				if (NetWorkHelper.isNetAvailable(mContext)) {
					getNewVersions(mInstance);
				} else {
					Toast.makeText(
							mContext,
							CommonUtils.getStringID(this,
									"gamehall_network_null"), Toast.LENGTH_LONG)
							.show();
				}

			}

		}
		// Only exists outside SDK mode, where the download row is the second row of group 0.
		if (tag.equals("01")) {
			Log.i(TAG, "点击了游戏升级");
			Intent intent = new Intent();
			intent.setClass(this, ManagerFrameActivity.class);
			startActivity(intent);
		}

		// 官方微博
		if (tag.equals("10")) {
			Log.i(TAG, "点击了官方微博");
			Intent intent = new Intent();
			intent.putExtra("title", "官方微博");
			intent.putExtra("url", "http://social.example/u/1000000000");
			intent.setClass(this, UniversalWebviewActivity.class);
			startActivity(intent);
		}

		// 官方网站
		if (tag.equals("11")) {
			Log.i(TAG, "点击了官方网站");
			Intent intent = new Intent();
			intent.putExtra("title", "官方网站");
			intent.putExtra("url",
					CommonUtils.getWebGameUrl(mContext, "http://game.example"));
			intent.setClass(this, UniversalWebviewActivity.class);
			startActivity(intent);
		}

		// 意见反馈
		if (tag.equals("20")) {
			Log.i(TAG, "点击了意见反馈");
			FeedbackDialog dialog = new FeedbackDialog(this,
					new FeedbackDialog.CallBack() {

						@Override
						public boolean isValidated(String input) {
							// Input is accepted only if it is non-blank, at most 2000 characters
							// and the user is logged in; each rejection shows a toast and keeps
							// the dialog open.
							if (StringUtils.isBlank(input)) {
								Toast.makeText(mContext, "您好像什么都没有写", Toast.LENGTH_SHORT)
										.show();
								return false;
							} else if (input.length() > 2000) {
								Toast.makeText(mContext, "您填写的建议太多了",
										Toast.LENGTH_SHORT).show();
								return false;
							} else {
								if (!mWyx.isLogin(mContext)) {
									Toast.makeText(mContext, "您还没有登录",
											Toast.LENGTH_SHORT).show();
									// Rejects this attempt and starts login; a successful login
									// refreshes the view through AuthDialogListener, and the user
									// then submits again.
									mWyx.authorize(mInstance,new AuthDialogListener() {
									});
									return false;
								}

								return true;
							}

						}

						@Override
						public void onCancel() {
							if (mProgressDialog.isShowing())
								mProgressDialog.dismiss();
						}

						@Override
						public void onComplete(String input) {
							PackageInfo packageInfo = PhoneUtils
									.getPackageInfo(mInstance);
							// Removes every space, including those between words, before the text
							// is sent.
							input = input.replaceAll(" ", "");
							StringBuffer sb = new StringBuffer();
							// The sent text is app version, manufacturer, model and OS release,
							// then a separator and the user's text, for example
							// "版本：1.0，Maker、Model，系统：4.0————text".
							sb.append("版本："
									+ packageInfo.versionName);
							sb.append("，" + android.os.Build.MANUFACTURER);
							sb.append("、");
							sb.append(android.os.Build.MODEL);
							sb.append("，系统：");
							sb.append(android.os.Build.VERSION.RELEASE);
							sb.append("————");
							sb.append(input);
							// Shown before the request and dismissed in both onComplete and
							// onFail.
							mProgressDialog.show();
							mWyx.feedBack(sb.toString(),
									new WyxAsyncRunner.ResponseListener() {

										@Override
										public void onComplete(String res) {
											if (mProgressDialog.isShowing()) {
												mProgressDialog.dismiss();
											}
											// A blank reply counts as failure; a JSON reply with
											// "error_code" shows its "error" text, or a generic
											// failure message if that is blank.
											if (!StringUtils.isBlank(res)) {
												JSONObject jsonObj = JSONUtils
														.parse2JSONObject(res);
												if (jsonObj
														.has("error_code")) {
													String error = JSONUtils
															.getString(jsonObj,
																	"error");
													if (StringUtils
															.isBlank(error)) {
														showToast("提交意见反馈失败");
													} else {
														showToast(error);
													}
												} else {
													showToast("您的意见反馈已提交，谢谢");
													// Success clears the "gamehall_feedback"
													// preferences.
													SharedPreferences preferences = mContext
															.getSharedPreferences(
																	"gamehall_feedback",
																	Context.MODE_PRIVATE);
													SharedPreferences.Editor editor = preferences
															.edit();
													editor.clear();
													editor.commit();
												}
											} else {
												showToast("提交意见反馈失败");
											}
										}

										@Override
										public void onFail(Exception e) {
											if (mProgressDialog.isShowing()) {
												mProgressDialog.dismiss();
											}
											showToast("提交意见反馈失败");
										}
									});
						}
					});

			dialog.show();

		}

		// 诚邀合作
		if (tag.equals("21")) {
			Log.i(TAG, "点击了诚邀合作");
			CommonDialog dialog = new CommonDialog(this, CommonUtils
					.getLayout(this, "gamehall_aboutme_dialog"),
					this.getString(CommonUtils.getStringID(mContext,
							"gamehall_connect_txt")), null);
			dialog.show();
		}

		// 关于
		if (tag.equals("22")) {
			String versionName = getString(CommonUtils.getStringID(this,
					"gamehall_version_text"));

			CommonDialog dialog = new CommonDialog(this, CommonUtils
					.getLayout(this, "gamehall_aboutme_dialog"),
					this.getString(CommonUtils.getStringID(this,
							"gamehall_aboutme_txt"), versionName), null);
			dialog.show();
		}
		// 关于
		if (tag.equals("23")) {
			// Same about dialog as tag "22", with the version text filled into the about string.
			Log.i(TAG, "点击了关于");
			String versionName = getString(CommonUtils.getStringID(this,
					"gamehall_version_text"));

			CommonDialog dialog = new CommonDialog(this, CommonUtils
					.getLayout(this, "gamehall_aboutme_dialog"),
					this.getString(CommonUtils.getStringID(this,
							"gamehall_aboutme_txt"), versionName), null);
			dialog.show();
		}

		// 账号切换
		if (tag.equals("30")) {
			Log.i(TAG, "点击了帐号切换");
			// The result comes back to AuthDialogListener, which refreshes the login view on
			// success.
			mWyx.accountSwitch(this,
					new AuthDialogListener() {
					});
		}
	}

	/**
	 * Posts through runOnUiThread so it works from listener callbacks that may run off the UI
	 * thread.
	 */
	private void showToast(final String toast) {
		mInstance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * Shared callback for feedback login and account switching; only a successful login acts.
	 */
	class AuthDialogListener implements WyxAuthListener {

		public void onComplete(Bundle values) {
			boolean isLogin = false;
			// A null bundle or a missing "isLogin" counts as not logged in, so nothing changes.
			if (values != null) {
				isLogin = values.getBoolean("isLogin");
			}
			if (isLogin) {
				initLoginView();
				Toast.makeText(SettingActivity.this.getApplicationContext(),
						"登录成功", Toast.LENGTH_SHORT).show();
			}

		}

		public void onFail(Exception e) {

		}

		public void onCancel() {

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a still-visible spinner so it does not outlive the activity window.
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
}
